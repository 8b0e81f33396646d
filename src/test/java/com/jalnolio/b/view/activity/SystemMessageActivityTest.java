package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model2.SystemMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SystemMessageActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void showsTheSystemMessagesNewestFirstMarksThemReadAndLoadsNewerAndOlder() {
        Account account = TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        SystemMessageActivity screen = start(SystemMessageActivity.class, new Intent());
        PullToRefreshListView view = screen.findViewById(R.id.lvClubMsg);
        ListView list = view.getRefreshableView();
        // The three for everyone and the new foreman's welcome.
        waitFor("the messages", () -> list.getCount() - list.getHeaderViewsCount() == 4);
        SystemMessage newest = (SystemMessage) list.getItemAtPosition(1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("欢迎加入工长助手，完成工长认证后可使用更多功能。", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(newest.time, ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        waitFor("read up to the newest", () -> logged("app.worker.readtime", "ucode=" + account.ucode, "sys_read=" + newest.lastUpdateOn / 1000));

        pull(view, true);
        waitFor("a request for newer ones", () -> logged("app.worker.sysmsg", "ucode=" + account.ucode, "start_id=" + newest.remoteID));
        SystemMessage oldest = (SystemMessage) list.getItemAtPosition(4);
        pull(view, false);
        waitFor("the end", () -> "已加载完".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, logged("app.worker.sysmsg", "ucode=" + account.ucode, "end_id=" + oldest.remoteID));
        assertEquals(4, list.getCount() - list.getHeaderViewsCount());
    }

    private static boolean logged(String... parts) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8).stream()
                    .anyMatch(line -> java.util.Arrays.stream(parts).allMatch(p -> line.contains(" " + p + " ")));
        } catch (IOException e) {
            return false;
        }
    }

    /** Drags the list down from its top, or up from its end, as a user does. */
    private static void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        list.scrollListBy(down ? -100000 : 100000);
        TestSupport.settle(100);
        long now = SystemClock.uptimeMillis();
        float from = down ? 50 : 350, to = down ? 350 : 50;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, to, 0));
    }
}
