/*
 * Column names and type codes for the call recordings table that CallProvider creates and reads.
 */
package com.sollatra.automaticcallrecorder.core;

import android.provider.BaseColumns;

public final class CallContract {

    private CallContract() {
    }

    /**
     * The type column holds TYPE_INCOMING 1 or TYPE_OUTGOING 2; the favourite column holds 1 or 0.
     */
    public static class Entry implements BaseColumns {
        public static final String TABLE_NAME = "entry";
        public static final String COLUMN_PHONE_NUMBER = "number";
        public static final String COLUMN_DISPLAY_NAME = "name";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_IS_FAVOURITE = "favourite";
        public static final String COLUMN_CONTACT_ID = "contact";
        public static final int TYPE_OUTGOING = 2;
        public final static int TYPE_INCOMING = 1;
    }
}
