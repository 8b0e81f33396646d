/*
 * Reaches the web screen from the me tab of a newly registered foreman who is not yet certified.
 * It checks the title and the URL the screen loads, that the progress panel hides when the page
 * finishes, and that back closes the screen. Nothing is really loaded: the test reads the shadow
 * WebView's last loaded URL and calls the WebViewClient's onPageFinished itself.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void theUpgradePageLoadsItsUrlAndBackGoesBack() {
        // A new foreman is not certified: the me tab offers the upgrade page.
        TestSupport.register(TestSupport.newMobile(), "123456");
        // The tab extra 3 opens the me tab directly.
        TabActivity tabs = TestSupport.start(TabActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("tab", 3));
        tabs.findViewById(R.id.tvGoForAuthenticate).performClick();
        WebActivity web = (WebActivity) follow(tabs);
        assertEquals(tabs.getString(R.string.b_how_to_promote), ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        WebView view = web.findViewById(R.id.web_view);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://mobile.example/RegisterUpgrade/index?ucode="));

        // Calls the page-finished callback by hand with the loaded URL, as a finished load would.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // A short settle lets any update posted by the callback run before the progress panel is
        // checked.
        TestSupport.settle(100);
        assertEquals(View.GONE, web.findViewById(R.id.llProgress).getVisibility());

        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Back finishes the screen and starts no other activity.
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
