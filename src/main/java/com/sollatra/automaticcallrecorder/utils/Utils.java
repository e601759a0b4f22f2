/*
 * Static helpers for the call list and recording logic: filtering calls by direction or favourite
 * status, matching calls and numbers against a search string, building section headers for a
 * grouped list, and deciding from filter settings whether a call should be recorded.
 * generateSections assumes its list is already ordered so that calls sharing a name sit next to
 * each other, which is why lists are typically sorted with DateComparator or NameComparator before
 * sections are built. The remaining methods build settings and store intents and convert between
 * dp and pixels.
 */
package com.sollatra.automaticcallrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.sollatra.automaticcallrecorder.adapters.Bookmark;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.adapters.ChronologicalSectionAdapter;
import com.sollatra.automaticcallrecorder.adapters.Number;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Utils {
    /**
     * Returns a new list in the input's order holding calls whose direction equals the flag (true
     * keeps incoming, false outgoing); the input list is not changed.
     */
    public static List<Call> filterCalls(List<Call> calls, boolean incomingIsNeed) {
        List<Call> filteredCalls = new ArrayList<>();
        for (Call call : calls) {
            if (call.isIncomingCall() == incomingIsNeed) {
                filteredCalls.add(call);
            }
        }
        return filteredCalls;
    }

    /**
     * Without a direction flag this overload keeps favourite calls instead.
     */
    public static List<Call> filterCalls(List<Call> calls) {
        List<Call> filteredCalls = new ArrayList<>();
        for (Call call : calls) {
            if (call.isFavouriteCall()) {
                filteredCalls.add(call);
            }
        }
        return filteredCalls;
    }

    /**
     * The number and bookmark names are compared case-sensitively, the display name
     * case-insensitively; an empty filter matches every call because contains("") is true.
     */
    public static boolean match(Call call, String filter) {
        String phoneNumber = call.getPhoneNumber();
        if (phoneNumber.contains(filter)) {
            return true;
        }

        String name = call.getDisplayName().toLowerCase();
        if (name.contains(filter.toLowerCase())) {
            return true;
        }

        List<Bookmark> bookmarks = call.getBookmarks();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getName().contains(filter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rules as the Call overload, checking the lower-cased name first and then the raw
     * number.
     */
    public static boolean match(Number number, String filter) {
        String name = number.getDisplayName().toLowerCase();
        if (name.contains(filter.toLowerCase())) {
            return true;
        }

        return number.getNumber().contains(filter);
    }

    /**
     * Strips every non-digit, so "+1 (234) 56-78" becomes "12345678"; null or empty input yields
     * "".
     */
    public static String getPureNumber(String number) {
        return number == null || number.length() == 0 ? "" : number.replaceAll("[^0-9]+", "");
    }

    /**
     * The returned array is parallel to the list: paths[i] belongs to calls.get(i).
     */
    public static String[] getRecordingPaths(List<Call> calls) {
        String[] paths = new String[calls.size()];
        for (int i = 0; i < calls.size(); i++) {
            paths[i] = calls.get(i).getRecordingPath();
        }
        return paths;
    }

    /**
     * Each section stores the list position where its group starts, counted as the running total
     * of calls in earlier groups. Example, mode 0 with groups A, A, B gives sections (0, A) and
     * (2, B); this is only correct when each group is contiguous in the list.
     */
    public static ChronologicalSectionAdapter.Section[] generateSections(List<Call> calls, int mode) {
        int index = 0;
        List<ChronologicalSectionAdapter.Section> sections = new ArrayList<>();
        List<String> names = new ArrayList<>();

        for (Call call : calls) {
            // Mode 0 groups by the call's group name, any other mode by display name
            String name = (mode == 0) ? call.getGroupName() : call.getDisplayName();

            // Only the first call of each name creates a section; later calls with the same name
            // are skipped here.
            if (!names.contains(name)) {
                names.add(name);
                sections.add(new ChronologicalSectionAdapter.Section(index, name));

                // Counts every call in the whole list with this name, moving index to where the
                // next group should begin.
                for (Call sCall : calls) {
                    String sName = (mode == 0) ? sCall.getGroupName() : sCall.getDisplayName();
                    if (sName.equals(name)) {
                        index++;
                    }
                }
            }
        }

        return sections.toArray(new ChronologicalSectionAdapter.Section[sections.size()]);
    }

    /**
     * Opens the system details screen for this app; the result comes back to the activity's
     * onActivityResult with the given code.
     */
    public static void startInstalledAppDetailsActivity(final Activity context, int code) {
        if (context == null) {
            return;
        }

        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(i, code);
    }

    public static String getGooglePlayUrl(Context context) {
        return String.format("https://play.google.com/store/apps/details?id=%s", context.getPackageName());
    }

    public static Intent createRateIntent(String host, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", host, packageName)));
        // NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT lets it open as a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates: 3 dp at density 1.5
     * gives 4.5, returned as 4.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * densityDpi / 160 is the scale factor: at 480 dpi, 90 px gives 90 / 3 = 30 dp, returned as an
     * unrounded float.
     */
    public static float pxToDp(Context context, int pixel) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return pixel / (metrics.densityDpi / 160f);
    }

    /**
     * Both filters must pass; a callType or contactsFilter of 0 or any unlisted value applies no
     * restriction. Example: callType 2 with contactsFilter 3 records an incoming favourite call
     * but rejects an outgoing one.
     */
    public static boolean shouldStartRecording(int callType, int contactsFilter, boolean favourite, boolean inContacts, boolean incoming) {
        switch (callType) {
            // Outgoing calls only
            case 1:
                if (incoming) {
                    return false;
                }
                break;
            // Incoming calls only
            case 2:
                if (!incoming) {
                    return false;
                }
                break;
        }

        switch (contactsFilter) {
            // Contacts only
            case 1:
                if (!inContacts) {
                    return false;
                }
                break;
            // Non-contacts only
            case 2:
                if (inContacts) {
                    return false;
                }
                break;
            // Favourites only
            case 3:
                if (!favourite) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Orders newest first; comparing the longs directly avoids the overflow that casting their
     * difference to int could cause.
     */
    public static class DateComparator implements Comparator<Call> {
        @Override
        public int compare(Call lhs, Call rhs) {
            long lDate = lhs.getCallDate();
            long rDate = rhs.getCallDate();
            if (lDate == rDate) {
                return 0;
            }
            return lDate > rDate ? -1 : 1;
        }
    }

    /**
     * Calls with a display name come before those without; within each group names follow
     * String.compareTo, which is case-sensitive, so "Zed" sorts before "adam".
     */
    public static class NameComparator implements Comparator<Call> {
        @Override
        public int compare(Call lhs, Call rhs) {
            String lName = lhs.getDisplayName();
            String rName = rhs.getDisplayName();

            if (lhs.hasDisplayName() != rhs.hasDisplayName()) {
                return lhs.hasDisplayName() ? -1 : 1;
            } else {
                return lName.compareTo(rName);
            }
        }
    }
}
