/*
 * Drives the foreman profile screen under Robolectric. Each test resets shared test state, signs
 * in as a foreman, and starts the screen with a foreman id in its intent. The first test waits for
 * the profile, then checks its header values, the completed-cases tab, the share button and the
 * comment list it opens. The second re-binds the first row with works made only of commas and
 * checks the row shows no text. The third points the HTTP proxy at a socket that hangs up, so the
 * first load fails, then taps the error layer and waits for the retry to load.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.common.view.NetworkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ForemanDetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
    }

    private ForemanDetailActivity open(String foremanId) {
        // The screen gets the foreman it shows from the "foremanId" extra, and every test here
        // uses the same id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForemanDetailActivity.class).putExtra("foremanId", foremanId);
        return TestSupport.start(ForemanDetailActivity.class, intent);
    }

    @Test
    public void showsTheProfileItsTabsSharesAndOpensTheComments() {
        ForemanDetailActivity activity = open("10001");
        // Waiting on the title first means the assertions below run only after the profile has
        // been shown.
        waitFor("the profile", () -> "王建国".equals(text(activity, R.id.tvTitle)));
        assertEquals("3", text(activity, R.id.tvComment));
        assertEquals("有2个已完工案例", text(activity, R.id.tvCompleteCase));
        assertEquals("4.8", text(activity, R.id.tvComprehensive));
        // A delta of 0 asks for an exact match, which works because 4.5 is exactly representable
        // as a float.
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("准时开工", text(activity, R.id.tvImpression1));
        ImageView avatar = activity.findViewById(R.id.ivHeader);
        // The avatar arrives later than the text, so the test waits for a bitmap 120 pixels wide
        // instead of reading the drawable at once.
        waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
        ListView list = activity.findViewById(R.id.lvList);

        // The completed-cases tab swaps the list's adapter. The list has header views, so the
        // adapter it reports is a HeaderViewListAdapter and the tab's own adapter is the wrapped
        // one.
        activity.findViewById(R.id.tvComplete).performClick();
        ListAdapter tab = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(ForemanCompleteAdapter.class, tab.getClass());
        // The two rows agree with the count of completed cases given in the header text checked
        // above.
        assertEquals(2, tab.getCount());

        activity.findViewById(R.id.ivShare).performClick();
        // Robolectric has no share client installed, so the share tap ends in this toast.
        assertEquals("未安装分享客户端", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.llEvaluate).performClick();
        // The cast holds only if the tap on the comment area started CommentListActivity.
        CommentListActivity comments = (CommentListActivity) follow(activity);
        waitFor("the comments", () -> "3".equals(text(comments, R.id.tvCommentNum)));
        ListView lv = comments.findViewById(R.id.lvComment);
        // The comment list counts one row beyond the three comments, which 1 + 3 spells out.
        assertEquals(1 + 3, lv.getCount());
        assertEquals(4.5f, ((RatingBar) comments.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    /** The fault: works of separators alone crashed the profile's row. */
    @Test
    public void worksOfCommasAloneShowNoWorks() {
        ForemanDetailActivity activity = open("10001");
        waitFor("the profile", () -> "王建国".equals(text(activity, R.id.tvTitle)));
        ListView list = activity.findViewById(R.id.lvList);
        // The profile list has header views too, so its ForemanDetailAdapter is reached through
        // the wrapper, and its first row holds the ForemanDetail.
        ForemanDetailAdapter rows = (ForemanDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ForemanDetail detail = rows.getList().get(0);
        // Re-binding with works of ",," and then building row 0 with a null convertView inflates a
        // fresh row. That row must show an empty text rather than throw.
        detail.works = ",,";
        rows.setData(detail);
        assertEquals("", text(rows.getView(0, null, list), R.id.tvDecorated));
    }

    @Test
    public void aFailedLoadShowsTheRetryLayerAndATapRetries() throws IOException {
        // A proxy that hangs up on every request: the load fails at once.
        String port = System.getProperty("http.proxyPort");
        // Port 0 lets the system choose any free port, which is then read back through
        // getLocalPort.
        ServerSocket dead = new ServerSocket(0);
        // Each connection is accepted and closed at once. Closing the server socket makes accept
        // throw, which ends the loop and the thread quietly.
        Thread hangUp = new Thread(() -> {
            try {
                while (true) {
                    dead.accept().close();
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the thread cannot keep the JVM running if it is still blocked in accept.
        hangUp.setDaemon(true);
        hangUp.start();
        System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        ForemanDetailActivity activity;
        try {
            activity = open("10001");
            // The wait sits inside the try so that the proxy port is put back and the socket
            // closed even if the error layer never appears.
            waitFor("the error layer", () -> activity.getSupportFragmentManager().findFragmentByTag(NetworkActivity.LOAD_ERROR_TAG) != null);
        } finally {
            // The port is restored before the retry tap, and that is what lets the retried load
            // reach the usual server.
            System.setProperty("http.proxyPort", port);
            dead.close();
        }
        Fragment error = activity.getSupportFragmentManager().findFragmentByTag(NetworkActivity.LOAD_ERROR_TAG);
        // The fragment manager wraps the layer's view; the tap lands on the layer itself.
        ((ViewGroup) error.getView()).getChildAt(0).performClick();
        waitFor("the profile", () -> "王建国".equals(text(activity, R.id.tvTitle)));
        // Once the retry has loaded, both the error layer and the loading layer must be gone, not
        // just one of them.
        waitFor("no layer", () -> activity.getSupportFragmentManager().findFragmentByTag(NetworkActivity.LOAD_ERROR_TAG) == null
                && activity.getSupportFragmentManager().findFragmentByTag(NetworkActivity.LOADING_TAG) == null);
    }
}
