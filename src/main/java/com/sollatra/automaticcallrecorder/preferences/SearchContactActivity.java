/*
 * Lets the user pick phone contacts to return to the caller. A background task loads every phone
 * entry from the contacts provider into a checkable list. Typing in the search box filters that
 * list, and every exit through finish returns the checked entries with RESULT_OK. contactList is
 * the list on screen; while a filter is active, dataRecovery holds the full list.
 */
package com.sollatra.automaticcallrecorder.preferences;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.adapters.Number;
import com.sollatra.automaticcallrecorder.adapters.NumbersAdapter;
import com.sollatra.automaticcallrecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchContactActivity extends AppCompatActivity implements NumbersAdapter.NumbersAdapterListener {

    /**
     * Extra key that FilterActivity reads to get the selected numbers.
     */
    public static final String KEY_SELECTED_CONTACTS = "_SELECTED_CONTACTS ";
    private ListView mListview;
    private NumbersAdapter mAdapter;
    /**
     * Stays null until the loader finishes; search and finish check for this.
     */
    private List<Number> contactList = null;
    private MenuItem searchItem;
    /**
     * Holds the full list while a non-empty query is active, and is null otherwise.
     */
    private List<Number> dataRecovery = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_contact);
        mListview = (ListView) findViewById(R.id.listview);
        mAdapter = new NumbersAdapter(this, R.layout.layout_search_contact_item , this);
        mAdapter.setSearchMode();
        mListview.setAdapter(mAdapter);
        new ContactLoader().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_contact, menu);
        searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                invalidateOptionsMenu();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search clears the query, and the resulting text change restores
                // the full list.
                searchView.setQuery("", true);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke, not on submit.
                search(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Rows have no menu action in search mode.
     */
    @Override
    public void onMenuClick(Number number, View v) {
        
    }

    /**
     * Back, up and any other exit pass through here, so the result is always RESULT_OK; if
     * contacts never loaded, the list is empty.
     */
    @Override
    public void finish() {
        ArrayList<Number> selected = new ArrayList<>();
        if (contactList != null) {
            for (Number element : contactList) {
                // The checked state is stored on each Number, and the same objects are shared by
                // the full and filtered lists, so a check survives filtering.
                if (element.isChecked) selected.add(element);
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(KEY_SELECTED_CONTACTS, selected);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private void search(String query) {
        if(contactList == null)
            return;
        // An empty query with no saved full list means no filter is active, so nothing changes.
        if(query.equals("")) {
            if(dataRecovery == null) return;
            contactList = dataRecovery;
            dataRecovery = null;
        } else {
            // The full list is saved only on the first non-empty query. Each later query filters
            // that saved list, not the current results: "ab" after "a" searches all contacts
            // again.
            if(dataRecovery == null) dataRecovery = contactList;
            contactList = new ArrayList<>();
            for (Number number : dataRecovery) if (Utils.match(number, query)) contactList.add(number);
        }
        mAdapter.clear();
        mAdapter.addAll(contactList);
        mAdapter.notifyDataSetChanged();
    }

    private void updateUI() {
        findViewById(R.id.loading_text).setVisibility(View.GONE);
        // This runs before contactList is shown, which is why the loader calls it first.
        findViewById(R.id.empty_state).setVisibility(contactList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private List<Number> getAllContacts() {
        List<Number> contacts = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,};

        String order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        // The selection is just the column name, so only rows where HAS_PHONE_NUMBER is non-zero
        // are returned.
        String filter = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
        Cursor cursor = getContentResolver().query(uri, projection, filter, null, order);
        cursor.moveToFirst();
        // One row per phone entry, sorted by name, so a contact with two numbers appears twice.
        while (!cursor.isAfterLast()) {
            // Columns 0 and 1 follow the order of the projection.
            String number = cursor.getString(0);
            String name = cursor.getString(1);
            long contactID = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            Log.d(getClass().getName(), name + " " + contactID);
            contacts.add(new Number(number, name, contactID));
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class ContactLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The contacts query runs off the main thread; the adapter is only touched inside
            // runOnUiThread.
            contactList = getAllContacts();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                    mAdapter.clear();
                    mAdapter.addAll(contactList);
                    mAdapter.notifyDataSetChanged();
                }
            });
            return null;
        }
    }
}
