/*
 * Drives the system message screen and checks both what it shows and which requests reach the log
 * that TestSupport keeps. The first test registers a new account and waits for four messages. It
 * checks the first row and the read time sent for it, then pulls down and up and checks the
 * start_id and end_id requests. The second test stops on the last row twice and expects one
 * request for older messages, then a refresh and another stop that ask again. Each test begins
 * from TestSupport.reset.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.stopOnTheLastRow;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import java.util.Arrays;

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
        // Position 1 is the newest message because getItemAtPosition counts header rows and the
        // list carries one header, as position 4 for the oldest of four also assumes.
        SystemMessage newest = (SystemMessage) list.getItemAtPosition(1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("欢迎加入工长助手，完成工长认证后可使用更多功能。", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(newest.time, ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        // The read time goes out in whole seconds: lastUpdateOn is in milliseconds and integer
        // division drops the rest, so 5123 becomes 5.
        waitFor("read up to the newest", () -> logged("app.worker.readtime", "ucode=" + account.ucode, "sys_read=" + newest.lastUpdateOn / 1000));

        // A pull down asks for messages newer than the newest id (start_id); the pull up below
        // asks for ones older than the oldest (end_id).
        pull(view, true);
        waitFor("a request for newer ones", () -> logged("app.worker.sysmsg", "ucode=" + account.ucode, "start_id=" + newest.remoteID));
        // Read before the pull up so its remoteID is the end_id that request must carry.
        SystemMessage oldest = (SystemMessage) list.getItemAtPosition(4);
        pull(view, false);
        waitFor("the end", () -> "已加载完".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, logged("app.worker.sysmsg", "ucode=" + account.ucode, "end_id=" + oldest.remoteID));
        // Still four after the end toast, so no older messages were added.
        assertEquals(4, list.getCount() - list.getHeaderViewsCount());
    }

    /** Two stops at the end before the answer ask for older messages once; after a refresh the end asks again. */
    @Test
    public void stopsAtTheEndAskOnceAtATimeAndAgainAfterARefresh() {
        Account account = TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        SystemMessageActivity screen = start(SystemMessageActivity.class, new Intent());
        PullToRefreshListView view = screen.findViewById(R.id.lvClubMsg);
        ListView list = view.getRefreshableView();
        waitFor("the messages", () -> list.getCount() - list.getHeaderViewsCount() == 4);
        // The last adapter position holds the oldest message; its id is the end_id both stops must
        // send.
        String oldest = ((SystemMessage) list.getItemAtPosition(list.getCount() - 1)).remoteID;
        stopOnTheLastRow(list);
        stopOnTheLastRow(list);
        waitFor("the end", () -> "已加载完".equals(ShadowToast.getTextOfLatestToast()));
        // Gives a second request, if the double stop queued one, time to reach the log before the
        // count is checked.
        TestSupport.settle(500);
        // TestSupport.logged is called directly here because its count must be exactly one, not
        // merely above zero; the fields are padded by hand as the helper below would pad them.
        assertEquals(1, TestSupport.logged("app.worker.sysmsg", " ucode=" + account.ucode + " ", " end_id=" + oldest + " "));

        pull(view, true);
        // The newest id is read inside the lambda, so each poll compares against the list as it
        // stands at that moment.
        waitFor("the refresh", () -> logged("app.worker.sysmsg", "ucode=" + account.ucode, "start_id=" + ((SystemMessage) list.getItemAtPosition(1)).remoteID));
        TestSupport.settle(300);
        stopOnTheLastRow(list);
        // Two requests with the same end_id: the one from the first pair of stops and this one.
        waitFor("older messages asked for again", () -> TestSupport.logged("app.worker.sysmsg", " ucode=" + account.ucode + " ", " end_id=" + oldest + " ") == 2);
    }

    /** Whether a request of the stand-in's log holds all these fields, each whole. */
    private static boolean logged(String... parts) {
        // Padding each part with spaces, so that "ucode=7" becomes " ucode=7 ", keeps it from
        // matching "ucode=71"; the result is true when at least one logged request matches every
        // part.
        return TestSupport.logged(Arrays.stream(parts).map(part -> " " + part + " ").toArray(String[]::new)) > 0;
    }
}
