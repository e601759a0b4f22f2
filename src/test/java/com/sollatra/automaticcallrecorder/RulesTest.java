/*
 * Four tests check rules the app relies on. They cover how calls are grouped into day sections and
 * how the section adapter maps list positions to rows. They cover how recording file names encode
 * a call and are parsed back by the storage scan. They also check that favourite, delete and
 * bookmark updates touch only the rows they name.
 */
package com.sollatra.automaticcallrecorder;

import android.support.v7.widget.RecyclerView;

import com.sollatra.automaticcallrecorder.adapters.Bookmark;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.adapters.CallAdapter;
import com.sollatra.automaticcallrecorder.adapters.ChronologicalSectionAdapter;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;
import com.sollatra.automaticcallrecorder.core.CallProvider;
import com.sollatra.automaticcallrecorder.core.StorageManager;
import com.sollatra.automaticcallrecorder.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: sections, recording names, and the SQL of both providers. */
public class RulesTest extends Host {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void sectionsStartWhereTheirGroupStartsAndShiftTheRowsAfterThem() {
        long now = System.currentTimeMillis();
        List<Call> calls = new ArrayList<>();
        // Two calls a second apart, then one a day earlier and one two days earlier, so the test
        // expects three day groups.
        for (long date : new long[]{now, now - 1000, now - DAY, now - 2 * DAY})
            calls.add(new Call(app, "5551234", "/x", date, 0, true));

        ChronologicalSectionAdapter.Section[] sections = Utils.generateSections(calls, 0);
        ChronologicalSectionAdapter adapter = new ChronologicalSectionAdapter(app, new CallAdapter(app, calls, null));
        adapter.setSections(sections);

        assertEquals(3, sections.length);
        // Four call rows plus one header per section: 4 + 3 = 7 positions.
        assertEquals(7, adapter.getItemCount());
        assertTrue(adapter.isSectionHeaderPosition(0));
        // Position 0 is the first header, so every row after it is shifted by one; sectioned 1 and
        // 2 are rows 0 and 1.
        assertEquals(0, adapter.sectionedPositionToPosition(1));
        assertEquals(1, adapter.sectionedPositionToPosition(2));
        assertTrue(adapter.isSectionHeaderPosition(3));
        // Position 5 is the third header, so it maps to no row; position 4 is row 2 and position 6
        // is row 3.
        assertEquals(RecyclerView.NO_POSITION, adapter.sectionedPositionToPosition(5));
        assertEquals(3, adapter.sectionedPositionToPosition(6));
        // With 1 as the second argument, the same four calls fall into a single section.
        assertEquals(1, Utils.generateSections(calls, 1).length);
    }

    @Test
    public void recordingNamesAreReadBackAndOthersAreSkipped() throws Exception {
        // The stamp is parsed in the default time zone, so the name written below carries the same
        // digits back.
        long date = new SimpleDateFormat("yyyyMMddHHmmss").parse("20261217091500").getTime();
        File named = recordingFile(false, "5551234", date, 3725999, ".amr");
        // Outgoing gives the digit 2 after "c", then the number, the stamp and the duration as
        // minutes and seconds: 3,725,999 ms is 3725 s, which is 62 min 5 s, giving "6205".
        assertEquals("c25551234b20261217091500b6205.amr", named.getName());
        // Incoming gives the digit 1; 5000 ms becomes "0005"; an empty number is still accepted.
        File noNumber = recordingFile(true, "", date, 5000, ".wav");
        // A .txt file with a valid-looking name and a .wav file lacking the stamp and duration
        // parts must both be skipped.
        new File(StorageManager.getPath(), "c1555b20261217091500b0005.txt").createNewFile();
        new File(StorageManager.getPath(), "c1555.wav").createNewFile();

        List<Call> found = new StorageManager(app).scanForFiles();
        // The scan order is not relied on; sorting by number puts the empty number first.
        Collections.sort(found, (a, b) -> a.getPhoneNumber().compareTo(b.getPhoneNumber()));

        assertEquals(2, found.size());
        assertEquals("", found.get(0).getPhoneNumber());
        assertTrue(found.get(0).isIncomingCall());
        assertEquals(noNumber.getAbsolutePath(), found.get(0).getRecordingPath());
        assertEquals(-1, found.get(0).getContactID());
        assertEquals("5551234", found.get(1).getPhoneNumber());
        assertFalse(found.get(1).isIncomingCall());
        assertEquals(date, found.get(1).getCallDate());
        // Only whole seconds survive in the name, so the 999 ms are lost on the way back.
        assertEquals(3725000, found.get(1).getCallDuration());
    }

    @Test
    public void favouriteAndDeleteChangeOnlyTheGivenRecordings() throws Exception {
        long now = System.currentTimeMillis();
        Call a = addCall("111", now, true, false);
        Call b = addCall("222", now - 1, true, false);
        Call c = addCall("333", now - 2, true, true);
        CallProvider provider = CallProvider.getInstance(app);

        provider.updateCallFavourite(Arrays.asList(a, b), true);
        // An empty list must change nothing, not clear or set every row.
        provider.updateCallFavourite(Collections.<Call>emptyList(), false);
        provider.updateCallFavourite(Collections.singletonList(c), false);
        assertTrue(provider.findCall(a.getRecordingPath()).isFavouriteCall());
        assertTrue(provider.findCall(b.getRecordingPath()).isFavouriteCall());
        assertFalse(provider.findCall(c.getRecordingPath()).isFavouriteCall());

        // Deleting a and c must leave only b; the empty delete after it must remove nothing.
        provider.deleteCalls(Arrays.asList(a, c));
        provider.deleteCalls(Collections.<Call>emptyList());
        List<Call> left = provider.getFromDatabase();
        assertEquals(1, left.size());
        assertEquals(b.getRecordingPath(), left.get(0).getRecordingPath());
    }

    @Test
    public void bookmarksLoadInTimeOrderAndChangeOnlyWherePathNoteAndTimeMatch() {
        BookmarkProvider provider = BookmarkProvider.getInstance(app);
        // Inserted out of time order, so loading must sort by time, not by insertion.
        provider.insertBookmark("a.wav", new Bookmark("Late", 9000));
        provider.insertBookmark("a.wav", new Bookmark("Early", 1000));
        provider.insertBookmark("b.wav", new Bookmark("Early", 1000));

        // Same name and time also exist under b.wav, which this update must not touch.
        provider.updateBookmark("a.wav", new Bookmark("Early", 1000), new Bookmark("First", 1000));
        // The time 5000 does not match Late's 9000, so nothing is deleted.
        provider.deleteBookmark("a.wav", new Bookmark("Late", 5000));
        // This removes b.wav's only bookmark, leaving a.wav's "Early" (now "First") in place.
        provider.deleteBookmark("b.wav", new Bookmark("Early", 1000));

        List<Bookmark> a = provider.loadFromDatabase("a.wav");
        assertEquals("First", a.get(0).getName());
        assertEquals(1000, a.get(0).getTime());
        assertEquals("Late", a.get(1).getName());
        assertEquals(2, a.size());
        assertTrue(provider.loadFromDatabase("b.wav").isEmpty());
    }
}
