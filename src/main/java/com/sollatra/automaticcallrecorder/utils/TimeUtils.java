package com.sollatra.automaticcallrecorder.utils;

import android.content.Context;

import com.sollatra.automaticcallrecorder.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * The title of the date section a call falls in: "Today", "Yesterday", or else the date
     * written out, e.g. "March 5, 2018".
     */
    public static String getGroupName(Context context, long date) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return context.getString(R.string.today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return context.getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(date));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time of day of a call, in the device's 12 or 24 hour format.
     */
    public static String getTimeDescription(Context context, long date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(date));
    }
}
