/*
 * Edits one stored list of numbers, include or exclude, chosen by the intent action.
 * CallProvider's database is the source of the list; numberList mirrors it and the adapter shows
 * it. Numbers come from a typed-number dialog or from SearchContactActivity, and the item menu
 * deletes them. Each change writes to the provider, updates the local list and adapter, and
 * refreshes the empty state.
 */
package com.sollatra.automaticcallrecorder.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.adapters.Number;
import com.sollatra.automaticcallrecorder.adapters.NumbersAdapter;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.views.FloatingActionManager;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends AppCompatActivity implements NumbersAdapter.NumbersAdapterListener {

    /**
     * Intent actions that select which list this screen edits.
     */
    public static String INCLUDE_KEY = "ACTION_INCLUDE_LIST";
    public static String EXCLUDE_KEY = "ACTION_EXCLUDE_LIST";

    private static final int REQUEST_SEARCH_CONTACT = 201;

    private FloatingActionManager mFabManager;
    private ListView mListview;
    
    private NumbersAdapter mAdapter;
    private List<Number> numberList = new ArrayList<>();
    private boolean includeMode;
    private CallProvider mCallProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // Any action other than INCLUDE_KEY puts the screen in exclude mode.
        includeMode = getIntent().getAction().equals(INCLUDE_KEY);
        mFabManager = (FloatingActionManager) findViewById(R.id.fab_manager);
        mListview = (ListView) findViewById(R.id.listview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(includeMode ? R.string.include_list : R.string.exclude_list);
        mAdapter = new NumbersAdapter(this, R.layout.layout_number_item, this);
        mListview.setAdapter(mAdapter);

        mCallProvider = CallProvider.getInstance(getApplicationContext());

        initAdapter();
    }

    private void initAdapter() {
        // Replaces the local list with a fresh read, which discards any in-memory changes.
        numberList = mCallProvider.getNumbersFromDatabase(includeMode);
        mAdapter.clear();
        mAdapter.addAll(numberList);
        mAdapter.notifyDataSetChanged();
        updateUI();
    }

    private void updateUI() {
        // The empty-state view is shown only when the list has no entries.
        findViewById(R.id.empty_state).setVisibility(numberList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap outside the floating buttons closes their expanded menu.
     */
    public void onWindowClick(View v) {
        mFabManager.collapse();
    }

    public void onActionButton(View v) {
        switch (v.getId()) {
            case R.id.fab:
                mFabManager.toggle();
                break;
            case R.id.contact:
                startActivityForResult(new Intent(this, SearchContactActivity.class), REQUEST_SEARCH_CONTACT);
                mFabManager.collapse();
                break;
            case R.id.number:
                addNumber();
                mFabManager.collapse();
                break;
        }
    }

    private void addNumber() {
        new MaterialDialog.Builder(this)//
                .title(getString(R.string.add_number))//
                .widgetColor(ContextCompat.getColor(this, R.color.colorAccent))//
                .inputRange(3, 16, ContextCompat.getColor(this, R.color.colorPrimary))//
                .inputType(InputType.TYPE_CLASS_NUMBER)//
                .input(null, "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        Number number = new Number(input.toString(), null);
                        // A number that is already in the local list is ignored without any
                        // message.
                        for (Number storedNumber : numberList) {
                            if (number.getNumber().equals(storedNumber.getNumber())) {
                                return;
                            }
                        }

                        List<Number> insert = new ArrayList<>();
                        insert.add(number);

                        // The provider takes a list, so the single number is wrapped in one.
                        mCallProvider.insertNumber(insert, includeMode);
                        numberList.add(number);
                        mAdapter.add(number);
                        mAdapter.notifyDataSetChanged();
                        updateUI();
                    }
                })//
                .negativeText(getString(android.R.string.cancel))//
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEARCH_CONTACT) {
            if (resultCode == RESULT_OK) {
                // Contacts picked in SearchContactActivity are inserted without the duplicate
                // check used for typed numbers; the list is then reloaded from the database.
                ArrayList<Number> numberList = data.getParcelableArrayListExtra(SearchContactActivity.KEY_SELECTED_CONTACTS);
                mCallProvider.insertNumber(numberList, includeMode);
                initAdapter();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMenuClick(final Number number, View v) {
        // The dialog shows "name - number" when a display name exists, otherwise just the number.
        String content = number.hasDisplayName() ? number.getDisplayName() + " - " + number.getNumber() : number.getNumber();
        new MaterialDialog.Builder(this)//
                .title(R.string.delete_allert)//
                .content(content)//
                .positiveText(getString(android.R.string.yes))//
                .negativeText(getString(android.R.string.cancel))//
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The number is removed from the local list, the adapter and the database,
                        // which keeps all three in step.
                        numberList.remove(number);
                        mAdapter.remove(number);
                        mCallProvider.removeNumber(number, includeMode);
                        mAdapter.notifyDataSetChanged();
                        updateUI();
                    }
                })//
                .show();
    }
}
