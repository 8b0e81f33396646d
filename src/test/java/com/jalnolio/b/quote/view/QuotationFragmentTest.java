/*
 * Exercises the quotation list screen on server data. Two quotations are saved through
 * QuoteManager, and the test then reads, sticks, opens, deletes and sends them through the rows'
 * buttons, following each started activity into the send, e-mail and preview screens. The static
 * helpers rows, row and saveQuotation are shared with the other quotation tests, and rows and row
 * work on either a plain or a header-wrapped adapter. name holds the account's display name for
 * the WeChat title check.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.listenerInto;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.hive.util.App;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The quotations tab: list, stick, edit, delete and send (e-mail and WeChat). */
@RunWith(RobolectricTestRunner.class)
public class QuotationFragmentTest {

    private String name;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Each test registers a new account and expects to see only the quotations it saves; the
        // name returned by login feeds the expected WeChat title.
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, "abc123");
        name = TestSupport.login(mobile, "abc123").name;
    }

    @Test
    public void listStickEditDeleteAndSend() throws Exception {
        saveQuotation("东坝报价");
        saveQuotation("望京报价");
        QuotationManageActivity activity = start(QuotationManageActivity.class, new Intent(App.getContext(), QuotationManageActivity.class));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        // The later save, 望京报价, is expected first, and its house type text reflects the counts 2,
        // 1, 1.
        waitFor("the quotations", () -> rows(list) == 2);
        assertEquals("望京报价", text(row(list, 0), R.id.tv_quotation_name));
        assertEquals("2室1厅1卫", text(row(list, 0), R.id.tv_house_type));

        // Sticking the second row moves 东坝报价 to the top.
        row(list, 1).findViewById(R.id.btn_quotation_gotop).performClick();
        waitFor("the stuck one first", () -> "东坝报价".equals(text(row(list, 0), R.id.tv_quotation_name)));

        row(list, 0).findViewById(R.id.btn_quotation_edit).performClick();
        // Editing from the list passes type 1, while the editor tests start the editor with type 2
        // and a detail.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuoteEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("type", 0));

        // After the stick, row 1 is 望京报价, and the dialog's OK confirms its deletion.
        row(list, 1).findViewById(R.id.btn_quotation_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        waitFor("the deletion", () -> rows(list) == 1);

        // The expected page address is built from the remaining row's id before the send screen
        // opens.
        String url = "http://api.example/page/quotation/" + id(list, 0);
        row(list, 0).findViewById(R.id.btn_quotation_send).performClick();
        Activity send = follow(activity);
        send.findViewById(R.id.btn_send_weixin).performClick();
        assertEquals("工长" + name + "为提供的报价单。", WXAPIFactory.lastReq.message.title);
        assertEquals(url, WXAPIFactory.lastReq.message.mediaObject.webpageUrl);
        send.findViewById(R.id.btn_send_email).performClick();
        Activity email = follow(send);
        EditText address = email.findViewById(R.id.et_email);
        // A doubled at sign is refused with a toast, and the screen stays open for the preview and
        // a second try.
        address.setText("wang@@example");
        email.findViewById(R.id.btn_send).performClick();
        assertEquals("请填写正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        email.findViewById(R.id.tv_preview).performClick();
        Activity preview = follow(email);
        WebView page = preview.findViewById(R.id.wv_preview);
        // Only the prefix is checked, because the address ends in the quotation id.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://api.example/page/quotation/"));
        // An address with a dot, a plus sign, a hyphen and a subdomain is accepted, and the screen
        // then finishes with a success toast.
        address.setText("wang.li+bj@mail-box.example.com");
        email.findViewById(R.id.btn_send).performClick();
        waitFor("the mail", email::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendScreenWithoutAddressCloses() {
        // Given only an id extra, the send screen finishes at once.
        Activity send = start(QuotationSendActivity.class, new Intent(App.getContext(), QuotationSendActivity.class).putExtra("id", "1"));
        assertTrue(send.isFinishing());
    }

    /** The rows of a list, below its headers. */
    static int rows(ListView list) {
        // Header views are subtracted so that only data rows are counted, and a list with no
        // adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Unwraps a header-wrapping adapter so that position 0 is the first data row, and builds a
     * fresh view for it from the adapter rather than returning the view on screen.
     */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getView(position, null, list);
    }

    private static String id(ListView list, int position) {
        // Unlike row, this uses the list's own adapter, so the header count is added to reach the
        // same data row.
        return ((Quotation) list.getAdapter().getItem(position + list.getHeaderViewsCount())).id;
    }

    /** Creates 2室1厅1卫 with the guide prices and saves it, as the editor does. */
    static void saveQuotation(String name) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        // The JSON gives the counts 2, 1, 1 that produce the 2室1厅1卫 house type.
        QuoteManager.getInstance().createQuotation("", new JSONObject("{\"ws\":2,\"kt\":1,\"wsj\":1}"), listenerInto(got));
        waitFor("the new quotation", () -> got.get() != null);
        QuotationDetail detail = (QuotationDetail) got.get();
        // Clearing the reference makes the next wait end on the save's answer instead of on the
        // created detail still held here.
        got.set(null);
        QuoteManager.getInstance().saveQuotation("", "", name, detail.rooms, listenerInto(got));
        waitFor("the saving", () -> got.get() != null);
        // An answer that is not a QuotationDetail fails the test, with its text as the message.
        assertTrue(String.valueOf(got.get()), got.get() instanceof QuotationDetail);
    }
}
