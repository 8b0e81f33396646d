/*
 * Drives the house-type screen through its three ways of starting a quotation and checks the
 * intent it hands to QuoteEditorActivity. Templates and earlier quotations are first put on the
 * server through QuoteManager, by saveTemplate and QuotationFragmentTest.saveQuotation, and are
 * then picked through the screen's popups and lists. editorDetail takes the editor intent, checks
 * its target and order id, and returns the QuotationDetail it carries for the room and price
 * checks. intent() supplies the project whose measureID must come back as the orderID extra.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.listenerInto;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.row;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.BaseTemplateListener;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Creating a quotation: from a template or the guide prices with counts of rooms, or from an earlier one. */
@RunWith(RobolectricTestRunner.class)
public class HouseTypeSelectActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Each test runs as a new foreman, and the list checks expect only the one template or
        // quotation that the test itself saves.
        TestSupport.newForeman("abc123");
    }

    @Test
    public void fromATemplateWithCountsAndOtherRoomsOrAPreset() throws Exception {
        // The template prices YG-01 at 30, apart from the guide price 28 that the preset path
        // checks later, so the price that reaches the editor shows which source filled the rooms.
        saveTemplate("精装模板", 30);
        HouseTypeSelectActivity activity = start(HouseTypeSelectActivity.class, intent());
        // The click sits inside the condition, so it is repeated on each check until the popup
        // holding the loaded template names is showing.
        waitFor("the templates", () -> {
            activity.findViewById(R.id.ivExpandArrow).performClick();
            return popup() != null && popup().isShowing();
        });
        ListView names = popup().getContentView().findViewById(R.id.list);
        // Position 1 picks the saved template, and the assertion that follows expects its name in
        // etQuoteTemplate.
        names.performItemClick(null, 1, 1);
        assertEquals("精装模板", ((EditText) activity.findViewById(R.id.etQuoteTemplate)).getText().toString());
        // One more of each: the expected rooms below include two numbered names for each of these
        // two kinds.
        activity.findViewById(R.id.ivPlusRoom).performClick();
        activity.findViewById(R.id.ivPlusToilet).performClick();
        // Each tap of tvAddOtherRoom opens a menu popup, and choose picks an entry by its text;
        // the 自定义 entry adds a row to llDIYRoomType whose input takes a typed name.
        activity.findViewById(R.id.tvAddOtherRoom).performClick();
        choose("书房");
        activity.findViewById(R.id.tvAddOtherRoom).performClick();
        choose("自定义");
        // The typed name goes into the last child, which is the row the 自定义 entry just added.
        ViewGroup custom = activity.findViewById(R.id.llDIYRoomType);
        ((EditText) custom.getChildAt(custom.getChildCount() - 1).findViewById(R.id.etInput)).setText("阁楼");
        ((EditText) activity.findViewById(R.id.etQuoteName)).setText("朝阳报价");
        activity.findViewById(R.id.btnConfirm).performClick();
        // The screen finishes once it has started the editor, so after this wait the editor intent
        // is ready to read.
        waitFor("the editor", activity::isFinishing);

        QuotationDetail detail = editorDetail(activity);
        assertEquals("朝阳报价", detail.quotation.name);
        List<String> rooms = names(detail);
        // containsAll checks membership only, so neither the order of the rooms nor extra rooms
        // fail the test; the list's text serves as the failure message.
        assertTrue(rooms.toString(), rooms.containsAll(List.of("卧室1", "卧室2", "客厅", "卫生间1", "卫生间2", "书房", "阁楼", "厨房", "阳台")));
        // 30 is the template's price, which shows that the room was filled from the template and
        // not from the guide prices.
        assertEquals(30, price(detail, "卧室1", "YG-01"), 0.001);

        // A second screen takes the preset path, and editorDetail reads the intent started by that
        // new activity.
        HouseTypeSelectActivity again = start(HouseTypeSelectActivity.class, intent());
        again.findViewById(R.id.btnTwoRoomOneHallOneToilet).performClick();
        waitFor("the editor", again::isFinishing);
        detail = editorDetail(again);
        // Only the count of the eight listed names is compared; the names themselves are not.
        assertEquals(List.of("水电综合", "客厅", "卧室1", "卧室2", "厨房", "卫生间", "阳台", "拆除综合").size(), detail.rooms.size());
        // 28 is the guide price for YG-01, because the template does not apply on the preset path.
        assertEquals(28, price(detail, "卧室2", "YG-01"), 0.001);
    }

    @Test
    public void fromAnEarlierQuotation() throws Exception {
        QuotationFragmentTest.saveQuotation("东坝报价");
        HouseTypeSelectActivity activity = start(HouseTypeSelectActivity.class, intent());
        // The import tab loads the saved quotations, and the wait also covers the list view not
        // existing yet.
        activity.findViewById(R.id.tvTabImportQuote).performClick();
        waitFor("the quotations", () -> activity.findViewById(R.id.list) != null
                && rows(((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView()) == 1);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        // Click positions count the list's header views, which rows() leaves out.
        list.performItemClick(null, 1, 1);
        // peekNextStartedActivity leaves the intent in the queue for follow to open the preview.
        waitFor("the preview", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity preview = follow(activity);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ivSelected).getVisibility());
        // Selecting in the preview also finishes this screen.
        preview.findViewById(R.id.ivSelected).performClick();
        TestSupport.settle(100);
        assertTrue(activity.isFinishing());
        // The editor intent is read from the preview, because the preview is the activity that
        // started the editor.
        QuotationDetail detail = editorDetail(preview);
        // The imported quotation reaches the editor with an empty id but keeps the earlier
        // quotation's name.
        assertEquals("", detail.quotation.id);
        assertEquals("东坝报价", detail.quotation.name);

        HouseTypeSelectActivity again = start(HouseTypeSelectActivity.class, intent());
        again.findViewById(R.id.tvTabImportQuote).performClick();
        waitFor("the quotations", () -> again.findViewById(R.id.list) != null
                && rows(((PullToRefreshListView) again.findViewById(R.id.list)).getRefreshableView()) == 1);
        // btnSelect on the row skips the preview and starts the editor directly from this screen.
        row(((PullToRefreshListView) again.findViewById(R.id.list)).getRefreshableView(), 0).findViewById(R.id.btnSelect).performClick();
        waitFor("the editor", again::isFinishing);
        // Four rooms, matching the counts 2, 1, 1 that saveQuotation creates the quotation with.
        assertEquals(4, editorDetail(again).rooms.size());
    }

    /**
     * The project's measureID 40007 is the value editorDetail expects back as the editor's
     * orderID.
     */
    private static Intent intent() {
        Project project = new Project();
        project.measureID = "40007";
        project.clientName = "孙女士";
        return new Intent(App.getContext(), HouseTypeSelectActivity.class).putExtra("project", project);
    }

    /**
     * Gives the popup most recently shown in the application, or null before any has been shown;
     * callers read the newest menu from it.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Clicks the entry of the current popup menu whose tvOperationItemName text equals text,
     * checking children in order; children without that view are passed over, and a missing entry
     * fails the test.
     */
    private static void choose(String text) {
        ViewGroup menu = (ViewGroup) popup().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = menu.getChildAt(i).findViewById(R.id.tvOperationItemName);
            if (name != null && name.getText().toString().equals(text)) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the menu");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started editor can be read
     * this way only once.
     */
    private static QuotationDetail editorDetail(Activity from) {
        Intent editor = shadowOf(from).getNextStartedActivity();
        assertEquals(QuoteEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("40007", editor.getStringExtra("orderID"));
        return (QuotationDetail) editor.getSerializableExtra("quotationDetail");
    }

    /**
     * Room names, in the order the detail holds them.
     */
    private static List<String> names(QuotationDetail detail) {
        List<String> names = new ArrayList<>();
        for (QuotationDetail.Room room : detail.rooms) {
            names.add(room.name);
        }
        return names;
    }

    /**
     * Returns the price of the first item with the code in the named room; if no such pair exists,
     * the test fails.
     */
    private static double price(QuotationDetail detail, String room, String code) {
        for (QuotationDetail.Room r : detail.rooms) {
            for (QuotationDetail.RoomItem item : r.items) {
                if (r.name.equals(room) && item.code.equals(code)) {
                    return item.price;
                }
            }
        }
        throw new AssertionError("no " + code + " in " + room);
    }

    /** Saves the guide quotation as a template of his own, with the wall paint at the given price. */
    static void saveTemplate(String name, double paint) throws Exception {
        // The guide base arrives through a listener, so this reference carries it out to the
        // waiting test; onError leaves it null, so an error never satisfies the wait.
        AtomicReference<TemplateDetail> base = new AtomicReference<>();
        QuoteManager.getInstance().getBase(new BaseTemplateListener() {
            @Override
            public void onFinish(TemplateDetail detail, String note) {
                base.set(detail);
            }

            @Override
            public void onError(String message) {
            }
        });
        waitFor("the guide prices", () -> base.get() != null);
        // Every YG-01 item in every room gets the new price, not only the first one found.
        for (TemplateDetail.Room room : base.get().rooms) {
            for (TemplateDetail.RoomItem item : room.items) {
                if (item.code.equals("YG-01")) {
                    item.price = paint;
                }
            }
        }
        AtomicReference<Object> saved = new AtomicReference<>();
        // The edited guide rooms are saved as a new template under the given name.
        QuoteManager.getInstance().saveTemplate("", "", name, base.get().rooms, listenerInto(saved));
        waitFor("the template", () -> saved.get() != null);
        // Any answer other than a TemplateDetail fails the test, with the answer's text as the
        // message.
        assertTrue(String.valueOf(saved.get()), saved.get() instanceof TemplateDetail);
    }
}
