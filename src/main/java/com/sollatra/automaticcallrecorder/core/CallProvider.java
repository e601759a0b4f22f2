/*
 * Keeps call recordings and the include and exclude number lists in one SQLite database. A
 * recording row is identified by its file path in the data column, which findCall,
 * updateCallFavourite and deleteCalls match on. On first creation the call table is filled from
 * StorageManager.scanForFiles, so existing recordings appear without being added one by one. Rows
 * are turned into Call objects by parseCall, which reads columns by position and so relies on the
 * projection order shared by findCall and getFromDatabase.
 */
package com.sollatra.automaticcallrecorder.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.adapters.Number;
import com.sollatra.automaticcallrecorder.utils.ContactHelper;
import com.sollatra.automaticcallrecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CallProvider extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "CallRecorder.db";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CallContract.Entry.TABLE_NAME + " (" +
                    CallContract.Entry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CallContract.Entry.COLUMN_PHONE_NUMBER + " TEXT," +
                    CallContract.Entry.COLUMN_DISPLAY_NAME + " TEXT," +
                    CallContract.Entry.COLUMN_DATA + " TEXT," +
                    CallContract.Entry.COLUMN_TYPE + " INTEGER," +
                    CallContract.Entry.COLUMN_DATE + " INTEGER," +
                    CallContract.Entry.COLUMN_DURATION + " INTEGER," +
                    CallContract.Entry.COLUMN_SIZE + " INTEGER," +
                    CallContract.Entry.COLUMN_IS_FAVOURITE + " INTEGER," +
                    CallContract.Entry.COLUMN_CONTACT_ID + " INTEGER)";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CallContract.Entry.TABLE_NAME;
    /**
     * A version change runs onUpgrade, which drops all three tables and rebuilds the call table
     * from storage.
     */
    private static final int DATABASE_VERSION = 1;
    private static CallProvider sInstance;
    private Context mContext;

    /**
     * One shared helper built on the application context, so it holds no activity.
     */
    public static synchronized CallProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    public CallProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Returns the first row whose path equals fileName, or null when none matches.
     */
    @Nullable
    public Call findCall(String fileName) {
        Call call = null;
        String[] projection = {
                CallContract.Entry.COLUMN_PHONE_NUMBER,
                CallContract.Entry.COLUMN_DISPLAY_NAME,
                CallContract.Entry.COLUMN_DATA,
                CallContract.Entry.COLUMN_TYPE,
                CallContract.Entry.COLUMN_DATE,
                CallContract.Entry.COLUMN_DURATION,
                CallContract.Entry.COLUMN_SIZE,
                CallContract.Entry.COLUMN_IS_FAVOURITE,
                CallContract.Entry.COLUMN_CONTACT_ID,
        };
        String selection = CallContract.Entry.COLUMN_DATA + " = ?";
        String[] selectionArgs = {fileName};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                CallContract.Entry.TABLE_NAME,
                projection, selection, selectionArgs, null, null, null
        );
        if (cursor.getCount() >= 1) {
            cursor.moveToFirst();
            call = parseCall(cursor);
        }
        cursor.close();
        return call;
    }

    /**
     * include chooses the include table, otherwise the exclude table; returns the stored numbers
     * in no requested order.
     */
    public List<String> getPhoneNumbers(boolean include) {
        List<String> phoneNumbers = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                FilterContract.Entry.COLUMN_PHONE_NUMBER
        };

        Cursor cursor = db.query(
                include ? FilterContract.Entry.INCLUDE_TABLE_NAME : FilterContract.Entry.EXCLUDE_TABLE_NAME,
                projection, null, null, null, null, null
        );
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            phoneNumbers.add(cursor.getString(0));
        }
        cursor.close();
        return phoneNumbers;
    }

    /**
     * The number column is UNIQUE, so inserting a number already in the table fails;
     * SQLiteDatabase.insert returns -1 rather than throwing, and the loop goes on. Each row is a
     * separate insert.
     */
    public void insertNumber(List<Number> numbers, boolean include) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (Number number : numbers) {
            ContentValues values = new ContentValues();
            values.put(FilterContract.Entry.COLUMN_PHONE_NUMBER, number.getNumber());
            values.put(FilterContract.Entry.COLUMN_CONTACT_ID, number.getContactID());
            db.insert(include ? FilterContract.Entry.INCLUDE_TABLE_NAME : FilterContract.Entry.EXCLUDE_TABLE_NAME, null, values);
        }
    }

    /**
     * Removes the row whose number equals the given one; the contact id is not compared.
     */
    public void removeNumber(Number number, boolean include) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(include ? FilterContract.Entry.INCLUDE_TABLE_NAME : FilterContract.Entry.EXCLUDE_TABLE_NAME,
                FilterContract.Entry.COLUMN_PHONE_NUMBER + " = ?",
                new String[]{number.getNumber()});
    }

    /**
     * A contact id of -1 means the number has no contact, so its name stays null; otherwise the
     * name is looked up from contacts for each row.
     */
    public List<Number> getNumbersFromDatabase(boolean include) {
        List<Number> filteredNumbers = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                FilterContract.Entry.COLUMN_PHONE_NUMBER,
                FilterContract.Entry.COLUMN_CONTACT_ID
        };

        Cursor cursor = db.query(
                include ? FilterContract.Entry.INCLUDE_TABLE_NAME : FilterContract.Entry.EXCLUDE_TABLE_NAME,
                projection, null, null, null, null, null
        );
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            long id = cursor.getLong(1);
            String name = null;
            if (id != -1) {
                name = ContactHelper.retrieveContactName(mContext, id);
            }
            Number number = new Number(cursor.getString(0), name, id);
            filteredNumbers.add(number);
        }
        cursor.close();
        return filteredNumbers;
    }

    /**
     * All recordings, newest call date first.
     */
    public List<Call> getFromDatabase() {
        List<Call> calls = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                CallContract.Entry.COLUMN_PHONE_NUMBER,
                CallContract.Entry.COLUMN_DISPLAY_NAME,
                CallContract.Entry.COLUMN_DATA,
                CallContract.Entry.COLUMN_TYPE,
                CallContract.Entry.COLUMN_DATE,
                CallContract.Entry.COLUMN_DURATION,
                CallContract.Entry.COLUMN_SIZE,
                CallContract.Entry.COLUMN_IS_FAVOURITE,
                CallContract.Entry.COLUMN_CONTACT_ID,
        };
        String sortOrder =
                CallContract.Entry.COLUMN_DATE + " DESC";

        Cursor cursor = db.query(
                CallContract.Entry.TABLE_NAME,
                projection, null, null, null, null, sortOrder
        );

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Call call = parseCall(cursor);
            calls.add(call);
        }
        cursor.close();
        return calls;
    }

    /**
     * Takes the database as a parameter so onCreate can use the database being created; calling
     * getWritableDatabase from onCreate would reopen the helper recursively.
     */
    public void addToDatabase(Call call, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(CallContract.Entry.COLUMN_PHONE_NUMBER, call.getPhoneNumber());
        values.put(CallContract.Entry.COLUMN_DISPLAY_NAME, call.getDisplayName());
        values.put(CallContract.Entry.COLUMN_DATA, call.getRecordingPath());
        values.put(CallContract.Entry.COLUMN_TYPE, call.isIncomingCall() ? CallContract.Entry.TYPE_INCOMING : CallContract.Entry.TYPE_OUTGOING);
        values.put(CallContract.Entry.COLUMN_DATE, call.getCallDate());
        values.put(CallContract.Entry.COLUMN_DURATION, call.getCallDuration());
        values.put(CallContract.Entry.COLUMN_SIZE, call.getRecordingSize());
        values.put(CallContract.Entry.COLUMN_IS_FAVOURITE, call.isFavouriteCall() ? 1 : 0);
        values.put(CallContract.Entry.COLUMN_CONTACT_ID, call.getContactID());

        db.insert(CallContract.Entry.TABLE_NAME, null, values);
    }

    /**
     * The empty check must come first: with no paths, new char[-1] would throw
     * NegativeArraySizeException.
     */
    public void updateCallFavourite(List<Call> calls, boolean isFavourite) {
        if (calls.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CallContract.Entry.COLUMN_IS_FAVOURITE, isFavourite ? 1 : 0);

        String[] paths = Utils.getRecordingPaths(calls);
        db.update(CallContract.Entry.TABLE_NAME,
                values,
                CallContract.Entry.COLUMN_DATA + " IN (" + new String(new char[paths.length - 1]).replace("\0", "?,") + "?)",
                paths);
    }

    public void deleteCalls(List<Call> calls) {
        if (calls.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Same placeholder construction as updateCallFavourite, e.g. 1 path gives new char[0] and
        // the clause "IN (?)".
        String[] paths = Utils.getRecordingPaths(calls);
        db.delete(CallContract.Entry.TABLE_NAME,
                CallContract.Entry.COLUMN_DATA + " IN (" + new String(new char[paths.length - 1]).replace("\0", "?,") + "?)",
                paths);
    }

    /**
     * Indexes follow the projection: 0 number, 2 path, 3 type, 4 date, 5 duration, 6 size, 7
     * favourite, 8 contact; index 1, the stored name, is not read.
     */
    private Call parseCall(Cursor cursor) {
        String phoneNo = cursor.getString(0);
        String path = cursor.getString(2);
        long date = cursor.getLong(4);
        long duration = cursor.getLong(5);
        long size = cursor.getLong(6);
        long contactID = cursor.getLong(8);
        boolean isIncoming = cursor.getInt(3) == CallContract.Entry.TYPE_INCOMING;
        boolean isFavourite = cursor.getInt(7) != 0;
        Call call = new Call(mContext, phoneNo, path, date, duration, isIncoming);
        call.setFavourite(isFavourite);
        call.setSize(size);
        call.setContactID(contactID);
        // Photo and display name come from contacts only when a contact id is stored; with -1 the
        // Call keeps whatever its constructor set.
        if (contactID != -1) {
            call.setPhoto(ContactHelper.retrieveContactPhoto(contactID, mContext.getContentResolver()));
            call.setDisplayName(ContactHelper.retrieveContactName(mContext, contactID));
        }
        return call;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(FilterContract.SQL_CREATE_INCLUDE);
        db.execSQL(FilterContract.SQL_CREATE_EXCLUDE);

        // Fills the new call table from recordings already in storage, writing through db since
        // this runs during creation.
        StorageManager storageManager = new StorageManager(mContext);
        for (Call call : storageManager.scanForFiles()) {
            addToDatabase(call, db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(FilterContract.SQL_DELETE_INCLUDE);
        db.execSQL(FilterContract.SQL_DELETE_EXCLUDE);
        onCreate(db);
    }
}
