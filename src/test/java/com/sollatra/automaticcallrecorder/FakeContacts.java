/*
 * Answers contact queries in tests from a static list of rows that install sets and registers
 * under the contacts authority. query picks rows by the first path segment of the Uri, then fills
 * each requested column from the row. Rows are {id, name, number}, and insert, update and delete
 * change nothing.
 */
package com.sollatra.automaticcallrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * The device's contacts: answers the ContactsContract queries the app makes (phone lookup, a
 * contact by id, all phone numbers) from rows of {id, name, number}.
 */
public class FakeContacts extends ContentProvider {

    /**
     * The field is static, so the provider instance that Robolectric creates sees the rows install
     * set; install must run before any query.
     */
    private static List<String[]> rows;

    public static void install(String[]... contacts) {
        rows = Arrays.asList(contacts);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            // A phone_lookup path matches by digits only, so "555-0001" finds "5550001". A
            // contacts path matches the id in its second segment, and any other path, such as a
            // list of all phone numbers, matches every row.
            boolean match = path.get(0).equals("phone_lookup") ? digits(row[2]).equals(digits(path.get(1)))
                    : !path.get(0).equals("contacts") || row[0].equals(path.get(1));
            if (!match)
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Contacts.DISPLAY_NAME: values[i] = row[1]; break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER: values[i] = row[2]; break;
                    case ContactsContract.Contacts.PHOTO_URI: values[i] = null; break;
                    // Every other column, _ID included, gets the contact id.
                    default: values[i] = row[0];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static String digits(String number) {
        // "+1 555 0101" becomes "15550101".
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
