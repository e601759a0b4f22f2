package com.sollatra.automaticcallrecorder.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.sollatra.automaticcallrecorder.R;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtils {

    /**
     * The title of the date section a call falls in: "Today", "Yesterday", or else the date
     * written out, e.g. "March 5, 2018".
     */
    public static String getGroupName(Context context, long date) {
        if (DateUtils.isToday(date)) {
            return context.getString(R.string.today);
        }
        if (DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(date));
    }

    /**
     * The time of day of a call, in the device's 12 or 24 hour format.
     */
    public static String getTimeDescription(Context context, long date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(date));
    }
}
