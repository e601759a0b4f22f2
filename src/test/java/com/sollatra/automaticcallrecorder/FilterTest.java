/*
 * Drives the include and exclude number lists: it opens them from the settings screen, adds
 * numbers by hand or picked from contacts, deletes them, and checks what CallProvider stores.
 * Smaller tests cover Utils.match, duplicate inserts and the Number parcel. List rows are read as
 * "name number" strings.
 */
package com.sollatra.automaticcallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceFragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Number;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.preferences.FilterActivity;
import com.sollatra.automaticcallrecorder.preferences.SearchContactActivity;
import com.sollatra.automaticcallrecorder.preferences.SettingsActivity;
import com.sollatra.automaticcallrecorder.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends Host {

    /** Opens a list the way the settings screen does, through its preference's intent. */
    private FilterActivity openList(String key) {
        grantPermissions();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Intent intent = fragment.findPreference(key).getIntent();
        assertTrue(fragment.findPreference(key).isEnabled());
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().visible().get();
        // Runs what the activity posted to the main looper during setup before the test reads its
        // views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> shownNumbers(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            // For a number typed by hand, the name field shows the number too, giving "5551234
            // 5551234".
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText());
        }
        return rows;
    }

    private static void enterNumber(String number) {
        MaterialDialog dialog = latestDialog();
        dialog.getInputEditText().setText(number);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void numbersAreAddedOnceAndDeletedAfterConfirmation() {
        FilterActivity activity = openList("include_list");
        View empty = activity.findViewById(R.id.empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());

        View contact = activity.findViewById(R.id.contact);
        // The first fab click opens the floating menu and brings the contact button to full alpha;
        // the second click closes it and fades the button to 0. A second of looper time lets each
        // animation end.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, contact.getAlpha(), 0f);
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, contact.getAlpha(), 0f);

        // The floating menu's button, not a listed row's number of the same id.
        View addNumber = activity.findViewById(R.id.fab_manager).findViewById(R.id.number);
        addNumber.performClick();
        // Two digits leave the confirm button disabled, so a number that short cannot be added.
        latestDialog().getInputEditText().setText("12");
        assertFalse(latestDialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        enterNumber("5551234");
        // The same number is entered twice, yet the single row and the single stored number show
        // it is kept once.
        addNumber.performClick();
        enterNumber("5551234");

        assertEquals(Collections.singletonList("5551234 5551234"), shownNumbers(activity));
        assertEquals(View.GONE, empty.getVisibility());
        // getPhoneNumbers(true) reads the include list, the one this screen opened.
        assertEquals(Collections.singletonList("5551234"), CallProvider.getInstance(app).getPhoneNumbers(true));

        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The row's menu button asks for deletion; the number goes only after the dialog's
        // positive button is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.menu_button).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(CallProvider.getInstance(app).getPhoneNumbers(true).isEmpty());
    }

    @Test
    public void contactsPickedAfterFilteringByNameOrNumberAreAdded() throws Exception {
        // With three contacts, filtering by name and filtering by digits each leave exactly one.
        FakeContacts.install(new String[]{"1", "Anna", "5550001"}, new String[]{"2", "Bob", "5550002"},
                new String[]{"3", "Carl", "5550003"});
        FilterActivity filter = openList("exclude_list");
        filter.findViewById(R.id.contact).performClick();
        // The contact button starts the search screen for a result. The test builds that activity
        // from the same intent and hands its result back by hand.
        ShadowActivity.IntentForResult started = shadowOf(filter).getNextStartedActivityForResult();

        SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class, started.intent).setup().get();
        // The list is read only after the loading text hides.
        waitFor(() -> search.findViewById(R.id.loading_text).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper();
        MenuItem searchItem = optionsMenu(search).findItem(R.id.search);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        ListView list = (ListView) search.findViewById(R.id.listview);

        // "bo" finds Bob by name ignoring case; "0003" below finds Carl by part of his number.
        searchView.setQuery("bo", false);
        assertEquals(Collections.singletonList("Bob 5550002"), shownNumbers(search));
        // Checks persist across queries: Bob, checked under "bo", is still returned at the end
        // together with Carl.
        list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
        searchView.setQuery("0003", false);
        assertEquals(Collections.singletonList("Carl 5550003"), shownNumbers(search));
        list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
        searchView.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
        search.finish();

        // Passes the search screen's result back as the system would after finish.
        shadowOf(filter).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(Arrays.asList("Bob 5550002", "Carl 5550003"), shownNumbers(filter));
        // getPhoneNumbers(false) reads the exclude list this screen opened.
        assertEquals(Arrays.asList("5550002", "5550003"), CallProvider.getInstance(app).getPhoneNumbers(false));
    }

    @Test
    public void numbersMatchByNameIgnoringCaseOrByNumber() {
        Number number = new Number("+1 555 0101", "Anna");
        // The name match ignores case, so "aNN" matches "Anna".
        assertTrue(Utils.match(number, "aNN"));
        // The query "555 01" occurs in the number as written.
        assertTrue(Utils.match(number, "555 01"));
        // With no name, only the number is searched.
        assertTrue(Utils.match(new Number("5550101", null), "0101"));
    }

    @Test
    public void aNumberIsStoredOnceInEachListWhileTheOthersStillGoIn() {
        CallProvider provider = CallProvider.getInstance(app);
        provider.insertNumber(Collections.singletonList(new Number("111", null)), true);
        // The repeated "111" is skipped while "222" in the same batch still goes in; the 2 is the
        // contact id, as the parcel test reads back.
        provider.insertNumber(Arrays.asList(new Number("111", null), new Number("222", "Bob", 2)), true);
        // The exclude list is separate, so "111" goes in there as well.
        provider.insertNumber(Collections.singletonList(new Number("111", null)), false);

        assertEquals(Arrays.asList("111", "222"), provider.getPhoneNumbers(true));
        assertEquals(Collections.singletonList("111"), provider.getPhoneNumbers(false));
    }

    @Test
    public void aNumberTravelsThroughAParcelWithoutItsCheck() {
        Number number = new Number("5550002", "Bob", 2);
        // Set to true so the copy shows that the check is not written to the parcel.
        number.isChecked = true;
        Parcel parcel = Parcel.obtain();
        number.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        Number copy = Number.CREATOR.createFromParcel(parcel);

        assertEquals("5550002", copy.getNumber());
        assertEquals("Bob", copy.getDisplayName());
        assertEquals(2, copy.getContactID());
        assertFalse(copy.isChecked);
        // A Number built without an id holds -1, the same value ContactHelper.getContactID returns
        // when no contact matches.
        assertEquals(-1, new Number("5550002", null).getContactID());
    }
}
