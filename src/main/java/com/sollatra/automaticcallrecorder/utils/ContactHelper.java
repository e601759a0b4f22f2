package com.sollatra.automaticcallrecorder.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Looks numbers and contacts up in the device's contacts. Every lookup answers -1 or null when the
 * contact is not there.
 */
public class ContactHelper {

    /**
     * Returns the id of the contact the number belongs to, or -1 when none does.
     */
    public static long getContactID(Context context, String number) {
        if (number == null || number.isEmpty()) {
            return -1;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static String retrieveContactName(Context context, long contactId) {
        return queryContact(context.getContentResolver(), contactId, ContactsContract.Contacts.DISPLAY_NAME);
    }

    /**
     * Returns the Uri of the contact's photo, or null when it has none.
     */
    public static Uri retrieveContactPhoto(long contactId, ContentResolver resolver) {
        String photo = queryContact(resolver, contactId, ContactsContract.Contacts.PHOTO_URI);
        return photo != null ? Uri.parse(photo) : null;
    }

    private static String queryContact(ContentResolver resolver, long contactId, String column) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
