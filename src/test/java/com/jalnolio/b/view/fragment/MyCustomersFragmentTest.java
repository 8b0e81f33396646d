/*
 * Tests tab 1 of TabActivity as a logged-in foreman. setUp registers a dialer for ACTION_DIAL,
 * switches to the tab and waits for the unsigned switch. The signed test checks a row's fields,
 * its call, chat, album and contract actions, its two sliding button groups, and a pull that asks
 * the server again from the cached stamp. The unsigned test finds one measured project with an
 * unsent quotation and one with a sent quotation and checks where each quote button leads.
 * shownList, waitForRows and row find the visible list, its wrapped adapter and a row scrolled on
 * screen.
 */
package com.jalnolio.b.view.fragment;

import static com.jalnolio.b.TestSupport.serverLog;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.quote.view.QuotePreviewActivity;
import com.jalnolio.b.view.activity.ChatActivity;
import com.jalnolio.b.view.activity.ProjectStatusActivity;
import com.jalnolio.b.view.activity.TabActivity;
import com.jalnolio.b.view.activity.ViewContractActivity;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Tab 1, my customers: the signed and unsigned lists and the actions of their rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCustomersFragmentTest {

    private Activity tabs;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
        // A resolver entry for ACTION_DIAL lets the dial intent resolve under Robolectric.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        tabs = TestSupport.start(TabActivity.class, new Intent());
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor("my customers", () -> tabs.findViewById(R.id.tv_unsigned) != null);
    }

    @Test
    public void signedRowsCallMessageAlbumContractAndSlide() throws Exception {
        PullToRefreshListView list = shownList();
        NiftyListAdapter<Project> adapter = waitForRows(list);
        // The adapter's first project is the one row 0 shows.
        Project p = adapter.getList().get(0);
        View row = row(list, 0);
        assertEquals(p.clientName, text(row, R.id.tv_customer_name));
        assertEquals(p.address, text(row, R.id.tv_house_address));
        assertTrue(text(row, R.id.tv_status).matches("施工中|已完工"));

        row.findViewById(R.id.ll_call_customer).performClick();
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + p.clientTel, dial.getDataString());
        row.findViewById(R.id.ll_send_msg).performClick();
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(p.clientID, chat.getStringExtra("targetId"));
        row.findViewById(R.id.ll_view_construction).performClick();
        Intent album = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ProjectStatusActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(p.remoteID, album.getStringExtra("PROJECT_ID"));
        TestSupport.settle(800);
        row.findViewById(R.id.ll_view_contract).performClick();
        Intent contract = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewContractActivity.class.getName(), contract.getComponent().getClassName());
        assertEquals(p.remoteID, contract.getStringExtra("project_id"));

        // Each group change is awaited rather than asserted at once, and each group hides only
        // once the other is shown.
        row.findViewById(R.id.ll_go_left).performClick();
        waitFor("the second group", () -> row.findViewById(R.id.ll_first_group).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_second_group).getVisibility());
        row.findViewById(R.id.ll_go_right).performClick();
        waitFor("the first group", () -> row.findViewById(R.id.ll_second_group).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_first_group).getVisibility());

        // A pull asks again, from the time of the cached list.
        list.setRefreshing();
        String mine = "ptype=1 ucode=" + AccountManager.getInstance().getUCode();
        // (?s) lets .* cross line breaks in the whole log; up_stamp must be positive with no
        // leading zero, so a request from a stamp of 0 does not match.
        waitFor("a refresh from the cache's time", () -> serverLog().matches("(?s).*prolist up_stamp=[1-9]\\d* " + mine + ".*"));
        waitFor("the rows again", () -> adapter.getCount() >= 2);
    }

    @Test
    public void unsignedQuoteOpensManagementOrTheSentPreview() {
        tabs.findViewById(R.id.tv_unsigned).performClick();
        PullToRefreshListView list = shownList();
        NiftyListAdapter<Project> adapter = waitForRows(list);
        int unsent = -1, sent = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Project p = adapter.getList().get(i);
            // A measured project counts as unsent when hasSent is 0 or quotationID is the string
            // "0", and as sent otherwise; each ternary keeps only the first index found.
            if (p.step == Project.Step.MEASURED && (p.hasSent == 0 || "0".equals(p.quotationID))) {
                unsent = unsent < 0 ? i : unsent;
            } else if (p.step == Project.Step.MEASURED) {
                sent = sent < 0 ? i : sent;
            }
        }
        assertTrue("an unsent and a sent quotation", unsent >= 0 && sent >= 0);
        // Row 0 shows one of the two unsigned statuses.
        assertTrue(text(row(list, 0), R.id.tv_status).matches("待量房|已量房"));

        row(list, unsent).findViewById(R.id.ll_quote).performClick();
        Intent manage = shadowOf(tabs).getNextStartedActivity();
        assertEquals(QuotationManageActivity.class.getName(), manage.getComponent().getClassName());
        // The project travels as a serializable extra, so only its id is compared.
        assertEquals(adapter.getList().get(unsent).remoteID, ((Project) manage.getSerializableExtra("project")).remoteID);

        TestSupport.settle(800);
        row(list, sent).findViewById(R.id.ll_quote).performClick();
        // The preview opens only after the quotationSendPreview request checked below, so the
        // intent is polled with peek, which leaves it queued for getNextStartedActivity.
        waitFor("the sent quotation's preview", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent preview = shadowOf(tabs).getNextStartedActivity();
        assertEquals(QuotePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertNotNull(preview.getSerializableExtra("quotationDetail"));
        assertEquals(adapter.getList().get(sent).clientName, preview.getStringExtra("clientName"));
        // [^\n]* keeps the id on the same log line as quotationSendPreview, and \b stops id=12
        // from matching id=123.
        assertTrue(serverLog().matches("(?s).*quotationSendPreview[^\n]*id=" + adapter.getList().get(sent).quotationID + "\\b.*"));
    }

    /** The list of the sub-tab shown. */
    private PullToRefreshListView shownList() {
        ViewGroup frame = tabs.findViewById(R.id.fl_customers);
        View[] shown = new View[1];
        // The frame holds one list per sub-tab; the last visible child found is used.
        waitFor("the shown list", () -> {
            for (int i = 0; i < frame.getChildCount(); i++) {
                if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                    shown[0] = frame.getChildAt(i);
                }
            }
            return shown[0] != null;
        });
        return shown[0].findViewById(R.id.list);
    }

    @SuppressWarnings("unchecked")
    private static NiftyListAdapter<Project> waitForRows(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // At least two data rows, and more than two laid-out children, so the rows exist as views
        // and not only as adapter items.
        waitFor("two customers or more", () -> lv.getCount() - lv.getHeaderViewsCount() >= 2 && lv.getChildCount() > 2);
        // Header views make the ListView wrap the adapter in a HeaderViewListAdapter; unwrapping
        // it gives the NiftyListAdapter.
        return (NiftyListAdapter<Project>) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static View row(PullToRefreshListView list, int index) {
        ListView lv = list.getRefreshableView();
        // index counts data rows, so header views are added: with one header, index 0 is position
        // 1.
        int position = lv.getHeaderViewsCount() + index;
        lv.setSelection(position);
        waitFor("row " + index, () -> lv.getFirstVisiblePosition() <= position && position <= lv.getLastVisiblePosition());
        // getChildAt counts visible children only, so the first visible position is subtracted:
        // position 5 with first visible 3 is child 2.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }
}
