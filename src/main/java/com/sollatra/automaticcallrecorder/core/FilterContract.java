/*
 * Holds the table names and SQL for the include and exclude number lists kept in CallProvider's
 * database. Both tables have the same two columns, a UNIQUE phone number and a contact id, and
 * CallProvider chooses between them with its include flag.
 */
package com.sollatra.automaticcallrecorder.core;

import android.provider.BaseColumns;

public class FilterContract {

    /**
     * UNIQUE on the number keeps each phone number at most once per list, so a repeated insert
     * fails.
     */
    static final String SQL_CREATE_INCLUDE =
            "CREATE TABLE " + Entry.INCLUDE_TABLE_NAME + " (" +
                    Entry.COLUMN_PHONE_NUMBER + " TEXT UNIQUE," +
                    Entry.COLUMN_CONTACT_ID + " INTEGER)";
    static final String SQL_CREATE_EXCLUDE =
            "CREATE TABLE " + FilterContract.Entry.EXCLUDE_TABLE_NAME + " (" +
                    FilterContract.Entry.COLUMN_PHONE_NUMBER + " TEXT UNIQUE," +
                    FilterContract.Entry.COLUMN_CONTACT_ID + " INTEGER)";
    static final String SQL_DELETE_INCLUDE =
            "DROP TABLE IF EXISTS " + Entry.INCLUDE_TABLE_NAME;
    static final String SQL_DELETE_EXCLUDE =
            "DROP TABLE IF EXISTS " + Entry.EXCLUDE_TABLE_NAME;

    public static class Entry implements BaseColumns {
        public static final String INCLUDE_TABLE_NAME = "include";
        public static final String EXCLUDE_TABLE_NAME = "exclude";
        public static final String COLUMN_PHONE_NUMBER = "number";
        public static final String COLUMN_CONTACT_ID = "contact";
    }
}
