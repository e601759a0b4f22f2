/*
 * Checks the main screen end to end. Recordings are put on storage and into CallProvider through
 * Host before or after launch. The test then reads the bound list rows and drives the view and
 * grouping menu items, the search box, row selection with its action mode, and the permission
 * dialogs. Headers read as "# title" and call rows as the shown name, which here is always the
 * number.
 */
package com.sollatra.automaticcallrecorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;
import com.sollatra.automaticcallrecorder.adapters.Bookmark;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.core.StorageManager;
import com.sollatra.automaticcallrecorder.utils.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Host {

    /**
     * All dates are offsets from this one reading, so the Today and Yesterday sections follow from
     * the offsets.
     */
    private final long now = System.currentTimeMillis();

    @org.junit.Test
    public void listShowsRecordingsNewestFirstUnderDateSectionsOrEmptyState() throws Exception {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());

        addCall("111", now - DateUtils.DAY_IN_MILLIS, true, false);
        addCall("222", now - 60000, false, false);
        addCall("333", now, true, false);
        // The activity started before these rows existed, so initiateData reloads the list.
        activity.initiateData();

        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
        // Calls are newest first inside each section: 333 at now, then 222 a minute earlier, then
        // 111 a day back under Yesterday.
        assertEquals(Arrays.asList("# Today", "333", "222", "# Yesterday", "111"), shownRows(activity));
    }

    @org.junit.Test
    public void recordingsAlreadyOnStorageAppearWhenTheDatabaseIsCreated() throws Exception {
        // No row is added, so the list entry and the found call come from the file and its name
        // alone.
        File file = recordingFile(false, "5559876", now, 125000, ".wav");

        MainActivity activity = startMain();

        assertEquals(Arrays.asList("# Today", "5559876"), shownRows(activity));
        Call call = CallProvider.getInstance(app).findCall(file.getAbsolutePath());
        // Direction and duration are read back from what createCallFile wrote into the name, since
        // the file holds only three bytes.
        assertFalse(call.isIncomingCall());
        assertEquals(125000, call.getCallDuration());
    }

    @org.junit.Test
    public void aRecordingFolderThatCanNotBeListedLeavesTheListEmpty() throws Exception {
        // A file where the folder should be lists as null, as an unreadable or unmounted one does.
        File folder = new File(StorageManager.getPath());
        folder.getParentFile().mkdirs();
        // createNewFile must succeed, or the folder would not be replaced by a file.
        assertTrue(folder.createNewFile());

        MainActivity activity = startMain();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @org.junit.Test
    public void eachViewShowsItsCalls() throws Exception {
        // 111 is an incoming favourite, 222 is incoming and 333 is outgoing, so each view picks a
        // different set.
        addCall("111", now, true, true);
        addCall("222", now - 1000, true, false);
        addCall("333", now - 2000, false, false);
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.show_incoming);
        assertEquals(Arrays.asList("# Today", "111", "222"), shownRows(activity));
        shadowOf(activity).clickMenuItem(R.id.show_outgoing);
        assertEquals(Arrays.asList("# Today", "333"), shownRows(activity));
        shadowOf(activity).clickMenuItem(R.id.show_favourites);
        assertEquals(Arrays.asList("# Today", "111"), shownRows(activity));
        shadowOf(activity).clickMenuItem(R.id.show_all);
        // All three calls share one Today header, hence the size minus one.
        assertEquals(3, shownRows(activity).size() - 1);
    }

    @org.junit.Test
    public void searchNarrowsByNumberOrBookmarkAndGroupingByName() throws Exception {
        addCall("5551234", now, true, false);
        Call other = addCall("5559876", now - 1000, false, false);
        // The bookmark "Meeting" belongs only to 5559876's recording, so the query "Meet" finds
        // that call through its bookmark.
        BookmarkProvider.getInstance(app).insertBookmark(other.getRecordingPath(), new Bookmark("Meeting", 5000));
        MainActivity activity = startMain();
        MenuItem searchItem = optionsMenu(activity).findItem(R.id.search);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQuery("1234", false);
        assertEquals(Arrays.asList("# Today", "5551234"), shownRows(activity));
        searchView.setQuery("Meet", false);
        assertEquals(Arrays.asList("# Today", "5559876"), shownRows(activity));
        searchView.setQuery("", false);
        assertEquals(Arrays.asList("# Today", "5551234", "5559876"), shownRows(activity));

        shadowOf(activity).clickMenuItem(R.id.group_by_name);
        // Grouping by name makes one section per shown name, and with no contact names here each
        // section is titled by its number.
        assertEquals(Arrays.asList("# 5551234", "5551234", "# 5559876", "5559876"), shownRows(activity));

        // A view chosen while a search is open stays when the box is cleared.
        searchView.setQuery("1234", false);
        shadowOf(activity).clickMenuItem(R.id.show_outgoing);
        searchView.setQuery("", false);
        assertEquals(Arrays.asList("# 5559876", "5559876"), shownRows(activity));
    }

    private static void select(MainActivity activity, int position) {
        // A frame passes, so the list lays out its rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Position 0 is the Today header, so positions 1 and 2 are the first two calls; tapping
        // circleHolder toggles a row's selection.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.circleHolder).performClick();
        ShadowLooper.idleMainLooper();
    }

    @org.junit.Test
    public void selectedRecordingsAreCountedFavouritedSharedAndDeleted() throws Exception {
        Call first = addCall("111", now, true, false);
        Call second = addCall("222", now - 1000, true, true);
        addCall("333", now - 2000, true, false);
        MainActivity activity = startMain();

        select(activity, 1);
        select(activity, 2);
        ActionMode mode = field(activity, "mActionMode");
        // The action mode's title is the count of selected rows.
        assertEquals("2", mode.getTitle());

        // 111 was not a favourite and 222 was; afterwards only 111 is, so the flag of each
        // selected call is flipped.
        mode.getMenu().performIdentifierAction(R.id.add_favourite, 0);
        List<Call> favourites = new ArrayList<>();
        for (Call call : CallProvider.getInstance(app).getFromDatabase())
            if (call.isFavouriteCall()) favourites.add(call);
        assertEquals(1, favourites.size());
        assertEquals(first.getRecordingPath(), favourites.get(0).getRecordingPath());

        select(activity, 1);
        select(activity, 2);
        mode = field(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is carried inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.sollatra.automaticcallrecorder.provider", streams.get(0).getAuthority());

        // From a single selection, select-all counts the three calls but not the header.
        select(activity, 1);
        mode = field(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.selectAll, 0);
        assertEquals("3", mode.getTitle());
        // Finishing the mode clears the selection before the delete round.
        mode.finish();

        select(activity, 1);
        select(activity, 2);
        mode = field(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Deletion waits for confirmation: the file remains until the dialog's positive button is
        // clicked.
        assertTrue(new File(first.getRecordingPath()).exists());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(first.getRecordingPath()).exists());
        assertFalse(new File(second.getRecordingPath()).exists());
        assertEquals(Arrays.asList("# Today", "333"), shownRows(activity));
        assertEquals(1, CallProvider.getInstance(app).getFromDatabase().size());
    }

    @org.junit.Test
    public void refusedPermissionsLeadToSettingsOrTheRationaleThenPolicyAndSwitchDecideRecording() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
        // Started without grantPermissions, so the activity asks for all four permissions in this
        // order.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));

        // With four denials and no rationale due, the dialog's positive button opens the app's
        // details in system settings.
        int[] denied = new int[4];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, permissions, denied);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once a rationale is due for RECORD_AUDIO, the rationale dialog shows instead, and its
        // positive button asks again with the same request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(request.requestCode, permissions, denied);
        assertEquals(app.getString(R.string.permissions_rationale), latestDialog().getContentView().getText().toString());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantPermissions();
        // new int[4] is all zeros, which equals PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[4]);
        Settings settings = new Settings(app);
        // Granting alone leaves recording off; the positive button of the dialog that follows
        // turns it on.
        assertFalse(settings.isEnabled());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(settings.isEnabled());

        Menu menu = optionsMenu(activity);
        SwitchCompat recordingSwitch = (SwitchCompat) menu.findItem(R.id.recording_switch).getActionView();
        // The action bar switch reflects the enabled setting, and clicking it turns recording off.
        assertTrue(recordingSwitch.isChecked());
        recordingSwitch.performClick();
        assertFalse(settings.isEnabled());
    }

    @org.junit.Test
    public void splashShowsTheAppName() throws Exception {
        // getActivityInfo finds the activity by its component, which requires the activity to be
        // declared in the manifest.
        assertEquals(Test.class.getName(), app.getPackageManager().getActivityInfo(new ComponentName(app, Test.class), 0).name);
        Test splash = Robolectric.buildActivity(Test.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The app name is read from the second child of the content view's root layout.
        assertEquals(app.getString(R.string.app_name), ((TextView) content.getChildAt(1)).getText().toString());
    }
}
