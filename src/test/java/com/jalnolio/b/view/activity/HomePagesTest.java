/*
 * Each test resets shared state, starts a page through TestSupport, and checks what it shows
 * against the requests TestSupport has logged. The dynamics test tells pull-down from pull-up by
 * the last_access_time in the logged request. The news test pages to the end, then opens an
 * article and a picture set, and from the set goes on to the picture viewer. The grab-work test
 * taps the grab button three times: with no one signed in, as a newly registered account, and as a
 * certified foreman. rows takes header views out of every list count.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.logged;
import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.model2.BNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The pages the home tab opens: the dynamics, the news with their pictures, grab work. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void dynamicsListNewerOnPullDownOlderOnPullUp() {
        DynamicActivity activity = TestSupport.start(DynamicActivity.class, new Intent());
        PullToRefreshListView ptr = activity.findViewById(R.id.lvList);
        ListView list = ptr.getRefreshableView();
        // The last row's addTime is read below, so the test waits until the list holds more than
        // one row.
        waitFor("the dynamics", () -> rows(list) > 1);
        int count = rows(list);
        HomepageInfo.Dynamic last = (HomepageInfo.Dynamic) list.getItemAtPosition(list.getCount() - 1);
        assertTrue(last.title.length() > 0 && last.chiefName.length() > 0);

        // logged returns a count, so a snapshot taken before the pull lets the wait see a new
        // request. The space right after "=" matches an empty last_access_time, which is the
        // request for the newest items.
        int pulls = logged("app.worker.getdynamic last_access_time= ");
        pull(ptr, true);
        waitFor("the newest dynamics again", () -> logged("app.worker.getdynamic last_access_time= ") > pulls);
        // The list must come back to the same row count, so a pull-down must not add copies of
        // rows already shown.
        waitFor("the list again", () -> rows(list) == count);

        pull(ptr, false);
        // A pull-up must ask for items older than the last row, keyed by that row's addTime.
        waitFor("the older dynamics", () -> logged("app.worker.getdynamic last_access_time=" + last.addTime + " ") > 0);
        // The pause gives the older-items reply time to reach the list before its size is checked.
        TestSupport.settle(500);
        // The stand-in has no dynamics older than the seeded ones.
        assertEquals(count, rows(list));
    }

    @Test
    public void newsListPagesAndOpensPicturesOrThePage() {
        // The first-page request is counted by all three fragments at once: limit 50 and news_type
        // 0.
        int lists = logged("app.worker.newsList", " limit=50 ", " news_type=0 ");
        NewsActivity activity = TestSupport.start(NewsActivity.class, new Intent());
        PullToRefreshListView ptr = activity.findViewById(R.id.lvList);
        ListView list = ptr.getRefreshableView();
        waitFor("the news", () -> rows(list) > 1);
        assertTrue(logged("app.worker.newsList", " limit=50 ", " news_type=0 ") > lists);

        BNew lastNews = (BNew) list.getItemAtPosition(list.getCount() - 1);
        pull(ptr, false);
        // The next page is keyed by the last item's timestamp, and its reply ends in the no-more
        // toast.
        waitFor("the next page", () -> logged("app.worker.newsList", " last_access_time=" + lastNews.timestamp + " ") > 0);
        waitFor("no more news", () -> activity.getString(R.string.news_no_more).equals(ShadowToast.getTextOfLatestToast()));

        BNew article = null, pictures = null;
        int articleRow = 0, picturesRow = 0;
        // The loop scans the data rows past the headers and keeps the first item of type 2 (a
        // picture set) and the first of type 1 (an article). Their positions are stored relative
        // to the headers and shifted back when each row is built.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            BNew n = (BNew) list.getItemAtPosition(i);
            if (n.type == 2 && pictures == null) {
                pictures = n;
                picturesRow = i - list.getHeaderViewsCount();
            } else if (n.type == 1 && article == null) {
                article = n;
                articleRow = i - list.getHeaderViewsCount();
            }
        }
        // Building the row with a null convertView gives a view whose click listener can be fired
        // directly.
        list.getAdapter().getView(articleRow + list.getHeaderViewsCount(), null, list).performClick();
        // An article opens H5Activity, passing its url and title as extras.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals(article.url, page.getStringExtra("url"));
        assertEquals(article.title, page.getStringExtra("title"));

        list.getAdapter().getView(picturesRow + list.getHeaderViewsCount(), null, list).performClick();
        // A picture set opens ImageListActivity with the set's id in the "id" extra.
        Activity images = follow(activity);
        assertEquals(ImageListActivity.class, images.getClass());
        assertEquals(pictures.id, images.getIntent().getStringExtra("id"));
        ListView pics = ((PullToRefreshListView) images.findViewById(R.id.lvList)).getRefreshableView();
        waitFor("the pictures", () -> rows(pics) > 1);
        assertEquals(pictures.title, ((TextView) images.findViewById(R.id.tvTitle)).getText().toString());

        // A picture opens the viewer at that picture, with all of them to swipe.
        pics.getAdapter().getView(pics.getHeaderViewsCount() + 1, null, pics).findViewById(R.id.ivImage).performClick();
        // peek leaves the intent queued, so follow can still start the viewer from it afterwards.
        Intent viewer = shadowOf(images).peekNextStartedActivity();
        List<String> urls = viewer.getStringArrayListExtra("urls");
        // The viewer receives every picture in the list, and the list's items are the url strings
        // themselves, so the item tapped at index 1 is urls.get(1).
        assertEquals(rows(pics), urls.size());
        assertEquals(pics.getItemAtPosition(pics.getHeaderViewsCount() + 1), urls.get(1));
        Activity image = follow(images);
        assertEquals(ImageActivity.class, image.getClass());
        // The counter is 1-based, so index 1 shows "2", and the total follows a slash.
        assertEquals("2", ((TextView) image.findViewById(R.id.tvNum)).getText().toString());
        assertEquals("/" + urls.size(), ((TextView) image.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void grabWorkAsksForLoginThenSendsTheCityAndShowsTheAnswer() {
        // The "id" extra is what later appears as scramble_id in the grab request.
        Intent intent = new Intent().putExtra("url", "http://api.example/page/scramble/60001").putExtra("title", "抢单：朝阳区三居整装")
                .putExtra("id", "60001");
        GrabWorkActivity grab = TestSupport.start(GrabWorkActivity.class, intent);
        assertEquals("抢单：朝阳区三居整装", ((TextView) grab.findViewById(R.id.tvTitle)).getText().toString());
        // After reset no one is signed in, so the grab tap only starts LoginActivity.
        grab.findViewById(R.id.btnGrab).performClick();
        Intent login = shadowOf(grab).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // An uncertified foreman gets the server's refusal.
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        // The grab request carries both this city code and the city name that goes with it.
        CC.setCityCode("021");
        // The snapshot, together with the check for sent + 1 below, proves that exactly one
        // request was sent, carrying all four parameters.
        int sent = logged("app.worker.doscramble", " scramble_id=60001 ", " city_name=上海 ", " city_code=021 ");
        grab.findViewById(R.id.btnGrab).performClick();
        // The server's refusal comes back as a dialog, not a toast.
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("完成工长认证后才能抢单", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        assertEquals(sent + 1, logged("app.worker.doscramble", " scramble_id=60001 ", " city_name=上海 ", " city_code=021 "));

        // A certified foreman grabs it and sees the result page.
        TestSupport.login("13900000002", TestSupport.PASSWORD);
        grab.findViewById(R.id.btnGrab).performClick();
        // On success the grab page finishes itself and starts WebActivity with the same url.
        waitFor("the result page", grab::isFinishing);
        Intent result = shadowOf(grab).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("抢单成功", result.getStringExtra("title"));
        assertEquals("http://api.example/page/scramble/60001", result.getStringExtra("url"));
    }

    /** The items a list shows, past its headers. */
    private static int rows(ListView list) {
        // Header views count toward getCount, so they are subtracted. For example, a list with one
        // header and no items gives 0.
        return list.getCount() - list.getHeaderViewsCount();
    }
}
