/*
 * Checks two read-only quotation views. The first is the guide tab of the management screen: its
 * six groups, and the note fragment that an item's explain button opens and ivClose removes. The
 * second is the sample preview that a newly registered, uncertified account gets, whose edit
 * button leads through a dialog to a WebActivity at the upgrade address.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The guide quotation, read-only with each item's note, and the sample an uncertified foreman sees. */
@RunWith(RobolectricTestRunner.class)
public class QuoteDemoFragmentTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void guidePricesWithTheirNotes() {
        TestSupport.loginForeman();
        QuotationManageActivity activity = start(QuotationManageActivity.class, new Intent(App.getContext(), QuotationManageActivity.class));
        activity.findViewById(R.id.tab_quote_guide).performClick();
        // The wait covers both the fragment's list not existing yet and its data not having
        // loaded.
        waitFor("the guide prices", () -> activity.findViewById(R.id.expList) != null
                && ((ExpandableListView) activity.findViewById(R.id.expList)).getExpandableListAdapter().getGroupCount() == 6);
        ExpandableListView list = activity.findViewById(R.id.expList);
        assertEquals("指导报价为平台参考价，实际单价可在上下限10%范围内调整。", ((TextView) activity.findViewById(R.id.tvQuoteName)).getText().toString());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getChildrenCount(0));
        // Explains the third item of the first group; the note counts as shown once tvDetail
        // exists.
        adapter.getChildView(0, 2, false, null, list).findViewById(R.id.btnExplain).performClick();
        waitFor("the note", () -> activity.findViewById(R.id.tvDetail) != null);
        // The note is a fragment in the content view, so its view is found through the fragment
        // manager.
        View note = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("水路改造", ((TextView) note.findViewById(R.id.tvName)).getText().toString());
        assertEquals("含打压测试", ((TextView) note.findViewById(R.id.tvDetail)).getText().toString());
        activity.findViewById(R.id.ivClose).performClick();
        // Closing removes the note, so tvDetail leaves the view hierarchy.
        waitFor("the note closed", () -> activity.findViewById(R.id.tvDetail) == null);
    }

    @Test
    public void uncertifiedForemanSeesTheSampleAndIsAskedToUpgrade() {
        // An account that has only registered and logged in, instead of loginForeman, gives the
        // uncertified case.
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, "abc123");
        TestSupport.login(mobile, "abc123");
        Activity preview = start(QuotePreviewActivityForC.class, new Intent(App.getContext(), QuotePreviewActivityForC.class));
        ExpandableListView list = preview.findViewById(R.id.expList);
        waitFor("the sample", () -> list.getExpandableListAdapter().getGroupCount() == 8);
        assertEquals("两室一厅报价单（示例）", ((TextView) preview.findViewById(R.id.tvQuoteName)).getText().toString());
        // The cost is the string form of a double, which explains the trailing .0.
        assertEquals("25114.0", ((TextView) preview.findViewById(R.id.tvCost)).getText().toString());
        // Group 7 is the last of the eight groups.
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(7));

        // Editing is refused with a dialog, and its OK button starts the upgrade page.
        preview.findViewById(R.id.ivEditor).performClick();
        assertEquals("成为认证工长后可使用本功能", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        Activity upgrade = follow(preview);
        assertEquals(WebActivity.class, upgrade.getClass());
        assertEquals(CC.getRegisterUpgradeUrl(), upgrade.getIntent().getStringExtra("url"));
    }
}
