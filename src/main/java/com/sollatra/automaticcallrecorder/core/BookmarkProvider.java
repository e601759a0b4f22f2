/*
 * Stores bookmarks for recordings in a SQLite table where each row holds the recording path, a
 * note and a time. One shared instance comes from getInstance and is closed by destroy. Delete and
 * update find rows by the full path, note and time triple rather than by row id, so identical rows
 * are changed together. Loading works either per recording, ordered by time, or across all
 * recordings with path and note only.
 */
package com.sollatra.automaticcallrecorder.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.sollatra.automaticcallrecorder.adapters.Bookmark;

import java.util.ArrayList;

public class BookmarkProvider extends SQLiteOpenHelper {

    /**
     * Database file separate from the call database; its one table is defined by BookmarkContract.
     */
    private static final String DATABASE_NAME = "CallRecorderBookmarks.db";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BookmarkContract.TABLE_NAME + " (" +
                    BookmarkContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    BookmarkContract.COLUMN_DATA + " TEXT," +
                    BookmarkContract.COLUMN_NOTE + " TEXT," +
                    BookmarkContract.COLUMN_TIME + " INTEGER)";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + BookmarkContract.TABLE_NAME;
    /**
     * Raising this value runs onUpgrade, which drops the table and every bookmark in it.
     */
    private static final int DATABASE_VERSION = 1;
    private static BookmarkProvider sInstance;
    private Context mContext;

    public BookmarkProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Builds the instance from the application context, so the shared helper holds no activity.
     */
    public static synchronized BookmarkProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarkProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Closes the shared database and clears the instance, so the next getInstance opens a new one.
     * Without an instance, as after an earlier call, it does nothing.
     */
    public static synchronized void destroy() {
        if (sInstance != null)
            sInstance.close();
        sInstance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(getClass().getName(), "Creating database");
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Drops and recreates the table instead of migrating, so all bookmarks are lost on a version
     * change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * The path goes into the data column, which is the key the per-recording loader filters on.
     */
    public void insertBookmark(String fileName, Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put(BookmarkContract.COLUMN_DATA, fileName);
        values.put(BookmarkContract.COLUMN_NOTE, bookmark.getName());
        values.put(BookmarkContract.COLUMN_TIME, bookmark.getTime());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(BookmarkContract.TABLE_NAME, null, values);
    }

    public void deleteBookmark(String fileName, Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = BookmarkContract.COLUMN_DATA + " = ? AND " +
                BookmarkContract.COLUMN_NOTE + " = ? AND " +
                BookmarkContract.COLUMN_TIME + " = ? ";
        // The time is bound as its decimal string, e.g. 1500 becomes "1500", because selection
        // arguments are strings.
        String[] selectionArgs = {fileName, bookmark.getName(), "" + bookmark.getTime()};

        db.delete(BookmarkContract.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Rewrites every row matching the old bookmark's path, note and time. The path stays fileName.
     */
    public void updateBookmark(String fileName, Bookmark oldBookmark, Bookmark newBookmark) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BookmarkContract.COLUMN_DATA, fileName);
        values.put(BookmarkContract.COLUMN_NOTE, newBookmark.getName());
        values.put(BookmarkContract.COLUMN_TIME, newBookmark.getTime());

        String selection = BookmarkContract.COLUMN_DATA + " = ? AND " +
                BookmarkContract.COLUMN_NOTE + " = ? AND " +
                BookmarkContract.COLUMN_TIME + " = ? ";
        String[] selectionArgs = {fileName, oldBookmark.getName(), "" + oldBookmark.getTime()};

        db.update(BookmarkContract.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Returns the notes and times for one recording path, earliest time first; an empty list if it
     * has none.
     */
    public ArrayList<Bookmark> loadFromDatabase(String path) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                BookmarkContract.COLUMN_NOTE,
                BookmarkContract.COLUMN_TIME
        };

        String selection = BookmarkContract.COLUMN_DATA + " = ?";
        String[] selectionArgs = {path};
        String sortOrder =
                BookmarkContract.COLUMN_TIME + " ASC";

        Cursor cursor = db.query(
                BookmarkContract.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder
        );

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String note = cursor.getString(0);
            long time = cursor.getLong(1);

            Bookmark bookmark = new Bookmark(note, time);
            bookmarks.add(bookmark);
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Returns every bookmark across recordings with its path and note; time is not read and no
     * order is requested.
     */
    public ArrayList<Bookmark> loadFromDatabase() {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                BookmarkContract.COLUMN_DATA,
                BookmarkContract.COLUMN_NOTE
        };

        Cursor cursor = db.query(
                BookmarkContract.TABLE_NAME,
                projection, null, null, null, null, null
        );

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String data = cursor.getString(0);
            String note = cursor.getString(1);

            Bookmark bookmark = new Bookmark(note, data);
            bookmarks.add(bookmark);
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Column names; _ID from BaseColumns is the autoincrement key, which the queries here never
     * use.
     */
    private class BookmarkContract implements BaseColumns {
        public static final String TABLE_NAME = "bookmarks";
        static final String COLUMN_NOTE = "note";
        static final String COLUMN_DATA = "data";
        static final String COLUMN_TIME = "time";
    }
}
