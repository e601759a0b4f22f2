/*
 * Maps call recordings to files in one folder on external storage and back again. createCallFile
 * builds a path whose name holds a direction prefix, the number, a start timestamp and an mmss
 * duration, with "b" between the fields. scanForFiles lists the folder, keeps the names
 * isIndexable accepts, and splits them on "b" to rebuild Call objects, each with a looked-up
 * contact ID. Scanning a folder that does not exist creates it and a .nomedia marker and returns
 * an empty list.
 */
package com.sollatra.automaticcallrecorder.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.utils.ContactHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageManager {
    
    /**
     * Field separator in file names; the prefixes below are two characters long, which
     * scanForFiles relies on.
     */
    private static final String BREAK = "b";
    private static final String INCOMING = "c1";
    private static final String OUTGOING = "c2";

    public static final String SAMPLE_PATH = "/CallRecorder";

    private Context mContext;

    private final String recordingPath;

    public StorageManager(Context context) {
        this.mContext = context;
        // The path is fixed once here; getPath computes the same value without an instance.
        this.recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SAMPLE_PATH;
    }

    public void createNoMediaFile() {
        File file = new File(recordingPath, ".nomedia");
        
        try {
            if (!file.exists()) {
                Log.d(getClass().getName(), "Creating nomedia file");
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public List<Call> scanForFiles() {
        List<Call> callList = new ArrayList<>();
        File rootDir = new File(recordingPath);

        if (!rootDir.exists()) {
            // mkdir creates only the last folder level; its result is only logged.
            boolean result = rootDir.mkdir();
            Log.d(getClass().getName(), result + "");
            // The folder must exist before the .nomedia file can be created inside it.
            createNoMediaFile();
            return callList;
        }

        // A folder that can't be listed (no storage permission, storage unmounted) gives null.
        File[] files = rootDir.listFiles();
        if (files == null)
            return callList;

        for (File file : files) {
            // Each file has its own try, so a badly formed name (for example an unparsable date)
            // skips only that file.
            try {
                if (isIndexable(file)) {
                    String[] info = file.getName().split(BREAK);
                    boolean isIncoming = file.getName().startsWith(INCOMING);
                    // Example: "c15551234b20200101120000b0130.amr" splits into "c15551234",
                    // "20200101120000" and "0130.amr", so the number is "5551234" and the duration
                    // part is "0130".
                    String number = info[0].substring(2);

                    String datePart = info[1];

                    String durationPart = info[2].split("\\.")[0]; // strip the file extension

                    long contactID = -1;
                    // An empty number gets no lookup and keeps the contact ID -1.
                    if (number.length() > 0)
                        contactID = ContactHelper.getContactID(mContext, number);
                    String path = file.getAbsolutePath();
                    long date = parseDate(datePart);
                    long duration = parseDuration(durationPart);

                    Call call = new Call(mContext, number, path, date, duration, isIncoming);
                    call.setContactID(contactID);
                    callList.add(call);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return callList;
    }

    /**
     * The last two characters are seconds and the rest are minutes: "0130" gives 1*60000 + 30*1000
     * = 90000 ms. Text of two characters or fewer, or text that is not numeric, returns 0.
     */
    private long parseDuration(String time) {
        String minute, second;
        long mi, se;
        try {
            second = time.substring(time.length() - 2);
            minute = time.substring(0, time.length() - 2);

            se = Integer.parseInt(second);
            mi = Integer.parseInt(minute);
        } catch (Exception e) {
            return 0L;
        }
        
        return mi * 60000 + se * 1000;
    }

    /**
     * The pattern must match the one in createCallFile; a ParseException reaches scanForFiles,
     * which skips the file.
     */
    private long parseDate(String time) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.parse(time).getTime();
    }

    /**
     * A name is accepted only if it starts with a direction prefix, contains the separator, and
     * its path ends with one of the extensions in the resource array, compared in lower case.
     */
    public boolean isIndexable(File file) {

        if ((file.getName().startsWith(INCOMING) || file.getName().startsWith(OUTGOING))
                && file.getName().contains(BREAK)) {
            for (String availableFormat : mContext.getResources().getStringArray(R.array.supported_extensions)) {
                if (file.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith(availableFormat.toLowerCase(Locale.ENGLISH)))
                    return true;
            }
        }
        return false;
    }

    public static String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + SAMPLE_PATH;
    }

    /**
     * Example: 90500 ms becomes 90 s, which is "0130". Durations of 100 minutes or more print more
     * than two minute digits, and parseDuration still reads them. The returned path has no
     * extension.
     */
    public static String createCallFile(boolean isIncoming, String number, Date date, long duration) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        duration /= 1000;
        String durationFormat = String.format("%02d%02d", duration / 60, duration % 60);
        return String.format("%s/%s%sb%sb%s", getPath(), isIncoming ? INCOMING : OUTGOING, number, dateFormat.format(date), durationFormat);
    }  
}
