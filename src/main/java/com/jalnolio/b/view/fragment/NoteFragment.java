/*
 * Builds a scrolling calendar notebook covering five calendar months, from two months before the
 * current one to two months after. getDays creates one NoteDay per date and a header row at each
 * Monday labelled by its distance from the current week. Saved notes from NoteManager are then
 * attached to matching dates. The list is rebuilt on every resume, so notes added or changed in
 * other activities appear. todayPosition, set while the rows are built, is where both the initial
 * scroll and the today button jump to.
 */
package com.jalnolio.b.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.NoteItem;
import com.jalnolio.b.view.activity.AddNoteActivity;
import com.jalnolio.b.view.activity.ViewNoteActivity;
import com.jalnolio.b.view.adapter.NotesAdapter;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.common.view.BaseFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日历记事本
 *
 */
public class NoteFragment extends BaseFragment {
    /**
     * Index of today's row in the list from the latest getDays call; the add method rewrites it
     * each time the list is rebuilt.
     */
    private int todayPosition;
    private ListView lvNote;
    private ImageView btToday;
    private NotesAdapter adapter;
    private ImageView ivBack;
    // 记录上次点击时间，防止重复点击
    private static SparseArray<Long> lastClickTimes = new SparseArray<Long>();
    protected View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // initContent must create the adapter before initData and initListener, which both use
            // it.
            rootView = inflater.inflate(R.layout.fragment_note_list, container, false);
            initWidget(rootView);
            initContent();
            initData();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "jsb");
        // Rebuilding here also recomputes todayPosition, but the list is scrolled to it only on
        // first creation or when the today button is tapped.
        adapter.setList(getDays());
    }

    private void initContent() {
        adapter = new NotesAdapter(getActivity());
        lvNote.setAdapter(adapter);
    }

    private void initWidget(View rootView) {
        lvNote = (ListView) rootView.findViewById(R.id.lvNote);
        btToday = (ImageView) rootView.findViewById(R.id.bt_today);
        ivBack = (ImageView) rootView.findViewById(R.id.ivBack);
    }

    private void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        adapter.setNoteListener(new NoteItem.OnNoteClickListener() {
            @Override
            public void onClickNote(NoteDay day, NoteEvent noteEvent) {
                long current = System.currentTimeMillis();
                // The first tap compares against the default 0, so it always passes.
                if (current - lastClickTimes.get(1, 0L) > 500) {
                    lastClickTimes.put(1, current);
                    ViewNoteActivity.showActivity(getActivity(), day, noteEvent);
                }
            }

            @Override
            public void onClickNew(NoteDay day) {
                long current = System.currentTimeMillis();
                if (current - lastClickTimes.get(2, 0L) > 500) {
                    lastClickTimes.put(2, current);
                    AddNoteActivity.showActivity(getActivity(), day, new NoteEvent(), false);
                }
            }
        });
        btToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvNote.setSelection(todayPosition);
            }
        });
    }

    private void initData() {
        adapter.setList(getDays());
        // Uses the todayPosition just computed by getDays.
        lvNote.setSelection(todayPosition);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private ArrayList<NoteDay> getDays() {

        Calendar cal = Calendar.getInstance();
        cal.clear();
        long nowMillis = System.currentTimeMillis();
        // Day numbers are whole local days since the epoch, the same scale add() uses for each
        // date, so a difference of 0 means today.
        int todayAnchor = (int) ((nowMillis + cal.getTimeZone().getOffset(nowMillis)) / DateUtils.DAY_IN_MILLIS);
        cal.setTimeInMillis(nowMillis);
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7; Sunday is moved to 8 so that it counts as
        // the last day of a Monday-based week.
        if (currentWeek == 1) {
            currentWeek = 8;
        }
        // Day number of this week's Monday: on a Wednesday (4) it is today minus 2, and on a
        // Sunday (8) it is today minus 6.
        long weekAnchor = todayAnchor - currentWeek + 2;
        ArrayList<NoteDay> days = new ArrayList<NoteDay>();

        // Only the first month gets fix=true, so the extra header for a partial first week is only
        // inserted at the very top of the list.
        add(todayAnchor, weekAnchor, currentYear, currentMonth - 2, days, true);
        add(todayAnchor, weekAnchor, currentYear, currentMonth - 1, days, false);
        add(todayAnchor, weekAnchor, currentYear, currentMonth, days, false);
        add(todayAnchor, weekAnchor, currentYear, currentMonth + 1, days, false);
        add(todayAnchor, weekAnchor, currentYear, currentMonth + 2, days, false);

        ArrayList<NoteEvent> noteEvents = NoteManager.getEvents();
        for (NoteEvent event : noteEvents) {
            if (event.createOn > 0) {
                cal.clear();
                cal.setTimeInMillis(event.createOn);
                int eventYear = cal.get(Calendar.YEAR);
                // Calendar months start at 0 while NoteDay months start at 1, so one is added
                // before comparing.
                int eventMonth = cal.get(Calendar.MONTH) + 1;
                int eventDate = cal.get(Calendar.DATE);
                // Every event is checked against every day, and an event outside the five-month
                // range is simply not attached.
                for (NoteDay day : days) {
                    if (day.year == eventYear
                            && day.month == eventMonth
                            && day.date == eventDate) {
                        day.events.add(event);
                    }
                }
            }
        }
        return days;
    }

    private void add(int todayAnchor, long monday, int year, int month, ArrayList<NoteDay> days, boolean fix) {
        // Moves months outside 0–11 into the previous or next year, e.g. month -2 in year Y
        // becomes month 10 in year Y-1.
        if (month < 0) {
            month += 12;
            year--;
        }
        if (month > 11) {
            month -= 12;
            year++;
        }
        Calendar cal = Calendar.getInstance();
        // After clear, setting only year and month points the calendar at local midnight on the
        // 1st, and week is the weekday of the 1st.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int week = cal.get(Calendar.DAY_OF_WEEK);
        // This is the local day number of the day before the 1st; it is incremented at the top of
        // the loop, so on day i it equals the first day's number plus i.
        int dayNumber = (int) ((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS) - 1;
        boolean needLeadingHeader = true;
        for (int i = 0; i < daysInMonth; i++) {
            dayNumber += 1;
            // A header row comes before each Monday. Both dayNumber and monday are Mondays here,
            // so their difference is an exact multiple of 7, and the division gives whole weeks
            // from this week.
            if (week == 2) {
                int weekOffset = (int) ((dayNumber - monday) / 7);
                String weekLabel;
                switch (weekOffset) {
                    case -1:
                        weekLabel = "上周";
                        break;
                    case 0:
                        weekLabel = "本周";
                        break;
                    case 1:
                        weekLabel = "下周";
                        break;
                    default:
                        // Offsets beyond one week are labelled with their size, e.g. -3 gives
                        // "3周前" and 4 gives "4周后".
                        weekLabel = weekOffset < 0 ? weekOffset * -1 + "周前" : weekOffset + "周后";
                        break;
                }
                if (fix) {
                    // If the first month does not start on a Monday, the days before its first
                    // Monday have no header. One is inserted at index 0 for the week before, so
                    // weekOffset -8 gives a label of 9 weeks ago.
                    if (needLeadingHeader && i > 0) {
                        needLeadingHeader = false;
                        days.add(0, new NoteDay(0, year + "-" + (month + 1) + "  " + (weekOffset - 1) * -1 + "周前"));
                    }
                }
                days.add(new NoteDay(0, year + "-" + (month + 1) + "  " + weekLabel));
            }
            // Rows get type 1 for today and type 3 for other days; the five days around today also
            // get relative labels.
            int dayOffset = dayNumber - todayAnchor;
            NoteDay noteDay;
            switch (dayOffset) {
                case -2:
                    noteDay = new NoteDay(3, year, month + 1, i + 1, "前天");
                    break;
                case -1:
                    noteDay = new NoteDay(3, year, month + 1, i + 1, "昨天");
                    break;
                case 0:
                    noteDay = new NoteDay(1, year, month + 1, i + 1, "今天");
                    break;
                case 1:
                    noteDay = new NoteDay(3, year, month + 1, i + 1, "明天");
                    break;
                case 2:
                    noteDay = new NoteDay(3, year, month + 1, i + 1, "后天");
                    break;
                default:
                    noteDay = new NoteDay(3, year, month + 1, i + 1);
                    break;
            }
            if (week == 1)
                noteDay.isEnd = true;
            // Saturday and Sunday get type 2, except for today, which keeps type 1.
            if ((week == 1 || week == 7) && dayOffset != 0)
                noteDay.type = 2;
            days.add(noteDay);
            if (dayOffset == 0) {
                // Any index-0 header is inserted only in the first month, before today's month is
                // built, so this index stays valid for the finished list.
                todayPosition = days.indexOf(noteDay);
            }
            week += 1;
            if (week > 7) {
                week = 1;
            }
        }
    }

}
