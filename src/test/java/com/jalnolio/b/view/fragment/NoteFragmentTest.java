/*
 * Robolectric tests of NoteActivity's row list. The first test opens the notebook from the me tab
 * and checks it against three notes inserted through NoteManager. The second opens the notebook
 * directly under UTC and checks the labels for yesterday, today, this week and last week. Rows are
 * read from NotesAdapter.getList, where a row of type 0 counts as a week header and any other type
 * as a day. The helpers find a day row by year, 1-based month and date, or a laid-out row by the
 * label in its iv_mark view.
 */
package com.jalnolio.b.view.fragment;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.NoteItem;
import com.jalnolio.b.view.activity.NoteActivity;
import com.jalnolio.b.view.activity.TabActivity;
import com.jalnolio.b.view.adapter.NotesAdapter;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The notebook from the me tab: five months of days in weeks, today marked, each day with its notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteFragmentTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Both tests run logged in as the foreman.
        TestSupport.loginForeman();
    }

    @Test
    public void showsFiveMonthsOfWeeksWithTheNotesOfEachDay() {
        // The offset counts days from now: 0 lands on the row labelled 今天 and 2 on the one
        // labelled 后天, which gets two notes.
        note("水电验收", 0);
        note("买瓷砖", 2);
        note("复尺", 2);
        Activity tabs = TestSupport.start(TabActivity.class, new Intent());
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        TestSupport.settle(300);
        tabs.findViewById(R.id.rlNote).performClick();
        Activity notebook = follow(tabs);
        assertEquals(NoteActivity.class, notebook.getClass());

        ListView list = notebook.findViewById(R.id.lvNote);
        ArrayList<NoteDay> rows = ((NotesAdapter) list.getAdapter()).getList();
        Calendar month = Calendar.getInstance();
        // Starts two months back, so the loop sums the current month and the two on either side.
        // Calendar.add may clamp the day of the month (March 31 goes back to January 31, then
        // forward to February 28), but getActualMaximum depends only on month and year. Example
        // for March in a non-leap year: 31 + 28 + 31 + 30 + 31 = 151.
        month.add(Calendar.MONTH, -2);
        int days = 0;
        for (int i = 0; i < 5; i++, month.add(Calendar.MONTH, 1)) {
            days += month.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        int headers = 0;
        for (NoteDay row : rows) {
            headers += row.type == 0 ? 1 : 0;
        }
        // Every day of the five months must have exactly one row once the headers are taken out.
        assertEquals(days, rows.size() - headers);
        // Five consecutive months hold at least 150 days, more than 21 weeks, so a header for each
        // week comes to more than 20.
        assertTrue(headers >= 20);
        notebook.findViewById(R.id.bt_today).performClick();
        waitFor("today's notes in view", () -> "水电验收".equals(firstNote(list, "今天")));
        // Once today's notes show, the row for today must be the first child laid out.
        assertEquals("今天", ((TextView) list.getChildAt(0).findViewById(R.id.iv_mark)).getText().toString());
        assertEquals("买瓷砖", firstNote(list, "后天"));
        assertEquals(2, ((ViewGroup) row(list, "后天").findViewById(R.id.layout_note_events)).getChildCount());
    }

    @Test
    public void marksTodayAndThisWeekOnTheLocalDate() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is saved and restored in finally, so later tests in the same JVM keep
        // it; Calendar.getInstance below uses UTC as well, so the expected dates match what the
        // screen computes.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Activity notebook = TestSupport.start(NoteActivity.class, new Intent());
            ArrayList<NoteDay> rows = ((NotesAdapter) ((ListView) notebook.findViewById(R.id.lvNote)).getAdapter()).getList();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -1);
            assertEquals("昨天", dayOf(rows, day).title);
            day.add(Calendar.DATE, 1);
            assertEquals("今天", dayOf(rows, day).title);
            // Moves to this week's Monday: a Sunday goes back 6 days, and any other day moves by
            // MONDAY minus its weekday (a Wednesday, 4, moves by 2 - 4 = -2).
            day.add(Calendar.DATE, day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -6 : Calendar.MONDAY - day.get(Calendar.DAY_OF_WEEK));
            NoteDay monday = dayOf(rows, day);
            // The row just before this week's Monday must be the header of this week.
            assertTrue(rows.get(rows.indexOf(monday) - 1).title.endsWith("本周"));
            day.add(Calendar.DATE, -7);
            assertTrue(rows.get(rows.indexOf(dayOf(rows, day)) - 1).title.endsWith("上周"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void note(String title, int inDays) {
        NoteEvent note = new NoteEvent();
        note.title = title;
        // The long literal keeps the product in long arithmetic; 2 days give 172,800,000 ms.
        NoteManager.insert(note, System.currentTimeMillis() + inDays * 86400000L);
    }

    /**
     * Skips headers; row.month is 1-based, hence the +1 on Calendar.MONTH. When no row matches, it
     * throws an AssertionError naming the missing date.
     */
    private static NoteDay dayOf(ArrayList<NoteDay> rows, Calendar day) {
        for (NoteDay row : rows) {
            if (row.type != 0 && row.year == day.get(Calendar.YEAR) && row.month == day.get(Calendar.MONTH) + 1
                    && row.date == day.get(Calendar.DATE)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + day.getTime());
    }

    /**
     * Searches only the children the list has laid out, so a row scrolled out of view gives null.
     */
    private static NoteItem row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof NoteItem && label.equals(((TextView) row.findViewById(R.id.iv_mark)).getText().toString())) {
                return (NoteItem) row;
            }
        }
        return null;
    }

    /** The text of the first note shown on the row with this label. */
    private static String firstNote(ListView list, String label) {
        NoteItem row = row(list, label);
        // Returns null when the row or its title is missing, so the polled check keeps waiting
        // instead of throwing.
        TextView title = row == null ? null : row.findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }
}
