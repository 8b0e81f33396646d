/*
 * Runs the quotation editor on a detail that QuoteManager creates from the counts 2, 1, 1;
 * editor() starts the screen with type 2 and order 40007. Room screens and item screens are
 * started from the editor and then fed back by hand. Each intent is peeked before follow opens the
 * screen, and the screen's result is handed to receiveResult together with that intent, so the
 * caller updates its rows and totals. Costs are compared as the text of tvCost, so a change
 * anywhere in a room must show in that string.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.listenerInto;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static com.jalnolio.b.quote.view.HouseTypeSelectActivityTest.popup;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.row;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.hive.util.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The quotation editor: rooms, a room's items, the totals, preview, save and submit to the owner. */
@RunWith(RobolectricTestRunner.class)
public class QuoteEditorActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void addsRoomsAndDeletesThem() throws Exception {
        TestSupport.newForeman("abc123");
        // The created detail has four rooms, and its cost text is kept to compare with after the
        // added rooms are deleted.
        QuoteEditorActivity editor = editor(create(), "40007");
        ListView list = editor.findViewById(R.id.lvList);
        assertEquals(4, rows(list));
        String total = cost(editor);

        editor.findViewById(R.id.tvMenuAdd).performClick();
        // The add menu shows a grid of room names, and the wait is for the grid to exist.
        waitFor("the rooms to add", () -> editor.findViewById(R.id.gvNames) != null);
        android.widget.GridView names = editor.findViewById(R.id.gvNames);
        // Picks the name at grid position 1, which the next check expects as a room named 客厅-1 at
        // row 1.
        names.getAdapter().getView(1, null, names).findViewById(R.id.btnName).performClick();
        editor.findViewById(R.id.btnOk).performClick();
        waitFor("the new hall", () -> rows(list) == 5 && editor.findViewById(R.id.gvNames) == null);
        assertEquals("客厅-1", name(list, 1));

        editor.findViewById(R.id.tvMenuAdd).performClick();
        waitFor("the rooms to add", () -> editor.findViewById(R.id.tvAddName) != null);
        // tvAddName switches the dialog to a typed name, and the custom room is expected as the
        // last row.
        editor.findViewById(R.id.tvAddName).performClick();
        ((EditText) editor.findViewById(R.id.etName)).setText("阁楼");
        editor.findViewById(R.id.btnOk).performClick();
        waitFor("the custom room", () -> rows(list) == 6);
        assertEquals("阁楼", name(list, 5));
        // The added rooms change the total.
        assertFalse(total.equals(cost(editor)));

        // ivEditor turns on select mode, in which clicks on rows mark them for btnDelete.
        editor.findViewById(R.id.ivEditor).performClick();
        row(list, 1).performClick();
        row(list, 5).performClick();
        editor.findViewById(R.id.btnDelete).performClick();
        assertEquals(4, rows(list));
        // Deleting the two added rooms brings the total back to its first value, both in tvCost
        // and in the budget box.
        assertEquals(total, cost(editor));
        assertEquals(total, ((TextView) editor.findViewById(R.id.llBudget).findViewById(R.id.tvCost)).getText().toString());
    }

    @Test
    public void editsTheItemsOfARoom() throws Exception {
        TestSupport.newForeman("abc123");
        QuoteEditorActivity editor = editor(create(), "40007");
        ListView list = editor.findViewById(R.id.lvList);
        row(list, 0).performClick();
        // The intent is peeked instead of taken, so it can later go to receiveResult with the
        // room's answer.
        Intent toRoom = shadowOf(editor).peekNextStartedActivity();
        Activity room = follow(editor);
        ListView items = room.findViewById(R.id.lvList);
        // The first room starts with four items.
        assertEquals(4, rows(items));

        // A new item from the base items, in a unit of the list.
        room.findViewById(R.id.ivAdd).performClick();
        Intent toItem = shadowOf(room).peekNextStartedActivity();
        Activity item = follow(room);
        item.findViewById(R.id.ivExpandArrow).performClick();
        ListView units = popup().getContentView().findViewById(R.id.list);
        // Unit position 3 fills etInputUnit with 项.
        units.performItemClick(null, 3, 3);
        assertEquals("项", ((EditText) item.findViewById(R.id.etInputUnit)).getText().toString());
        // ivExpandPoint opens the base item chooser, whose result is delivered below by
        // receiveResult.
        item.findViewById(R.id.ivExpandPoint).performClick();
        Intent toChoose = shadowOf(item).peekNextStartedActivity();
        Activity choose = follow(item);
        ExpandableListView base = choose.findViewById(R.id.expList);
        // Group 3 must be loaded before it can be expanded.
        waitFor("the base items", () -> base.getExpandableListAdapter().getGroupCount() > 3);
        base.expandGroup(3);
        // Child 0 of group 3 is clicked at its flat position plus the header count, which is the
        // position performItemClick expects.
        base.performItemClick(null, base.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)) + base.getHeaderViewsCount(), 0);
        // The chooser's result intent is delivered to the item screen as if the chooser had
        // returned it.
        shadowOf(item).receiveResult(toChoose, 1001, shadowOf(choose).getResultIntent());
        EditText picked = item.findViewById(R.id.etPrice);
        // The chosen item brings its guide price, 28.0.
        assertEquals("28.0", picked.getText().toString());
        ((EditText) item.findViewById(R.id.etCount)).setText("10");
        // The picked item keeps its name, code and guide price.
        picked.setText("40");
        // 40 is refused: the allowed range is 28 minus and plus 10%, that is 25.2 to 30.8, and the
        // toast states it.
        item.findViewById(R.id.btSave).performClick();
        assertEquals("该项单价的输入价格范围为：25.2-30.8", ShadowToast.getTextOfLatestToast());
        picked.setText("28");
        // 28 is within range, so the item screen finishes with the item in its result.
        item.findViewById(R.id.btSave).performClick();
        assertTrue(item.isFinishing());
        assertEquals("YG-01", ((QuotationDetail.RoomItem) shadowOf(item).getResultIntent().getSerializableExtra("item")).code);
        shadowOf(room).receiveResult(toItem, 1001, shadowOf(item).getResultIntent());
        // The new item appears as the fifth row.
        assertEquals(5, rows(items));
        assertEquals("墙面乳胶漆", name(items, 4));

        // A change of price keeps within 10% of the guide price.
        row(items, 0).performClick();
        toItem = shadowOf(room).peekNextStartedActivity();
        item = follow(room);
        EditText price = item.findViewById(R.id.etPrice);
        // Twice the current price is out of range, so the toast gives the range and the screen
        // stays open.
        price.setText(String.valueOf(Double.parseDouble(price.getText().toString()) * 2));
        item.findViewById(R.id.btSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该项单价的输入价格范围为："));
        assertFalse(item.isFinishing());
        // 23 is accepted, and the row's tvPrice then reads 1150.0.
        price.setText("23");
        item.findViewById(R.id.btSave).performClick();
        shadowOf(room).receiveResult(toItem, 1001, shadowOf(item).getResultIntent());
        assertEquals("1150.0", ((TextView) row(items, 0).findViewById(R.id.tvPrice)).getText().toString());

        // In select mode the second item is deleted, which leaves four items.
        room.findViewById(R.id.ivEditor).performClick();
        row(items, 1).performClick();
        room.findViewById(R.id.btnDelete).performClick();
        assertEquals(4, rows(items));
        String budget = ((TextView) room.findViewById(R.id.tvBudget)).getText().toString();
        assertEquals("5205.0", budget);
        // ivBack finishes the room with its result, which the editor receives to update the first
        // room's price.
        room.findViewById(R.id.ivBack).performClick();
        shadowOf(editor).receiveResult(toRoom, 1001, shadowOf(room).getResultIntent());
        // The editor's first row shows the room budget, 5205.0.
        assertEquals(budget, ((TextView) row(list, 0).findViewById(R.id.tvPrice)).getText().toString());
    }

    @Test
    public void aQuotationThatFailsToLoadTakesNoRoom() {
        TestSupport.newForeman("abc123");
        // A quoteId that does not exist makes loading fail with a toast.
        Intent intent = new Intent(App.getContext(), QuoteEditorActivity.class).putExtra("quoteId", "0")
                .putExtra("orderID", "-1").putExtra("type", 1);
        QuoteEditorActivity editor = start(QuoteEditorActivity.class, intent);
        waitFor("the failure", () -> "报价单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure ivEditor stays invisible, and the add menu opens no dialog, because
        // btnOk never appears.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.ivEditor).getVisibility());
        editor.findViewById(R.id.tvMenuAdd).performClick();
        TestSupport.settle(100);
        assertNull(editor.findViewById(R.id.btnOk));
    }

    @Test
    public void savesPreviewsAndSubmitsToTheOwner() throws Exception {
        TestSupport.loginForeman();
        QuotationDetail detail = create();
        // The time in the name gives each run a different quotation name.
        detail.quotation.name = "孙女士报价" + System.currentTimeMillis();
        QuoteEditorActivity editor = editor(detail, "40007");
        // Saving and submitting go to the server, so toastAfter waits for each answer's toast;
        // submitting first asks for confirmation in a dialog.
        assertEquals("保存成功", toastAfter(() -> editor.findViewById(R.id.tvMenuSave).performClick()));
        editor.findViewById(R.id.tvMenuSend).performClick();
        assertEquals("提交业主成功", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick()));

        editor.findViewById(R.id.tvMenuPreview).performClick();
        Activity preview = follow(editor);
        // The preview shows the same cost text as the editor.
        assertEquals(cost(editor), ((TextView) preview.findViewById(R.id.tvCost)).getText().toString());
        // The preview's commit and save each confirm through a dialog.
        preview.findViewById(R.id.ivCommit).performClick();
        assertEquals("提交业主成功", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick()));
        preview.findViewById(R.id.ivSave).performClick();
        assertEquals("保存成功", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick()));
    }

    /** The toast that the action brings, once the server has answered. */
    private static String toastAfter(Runnable action) {
        // Clearing earlier toasts means the wait can only end on a toast raised by this action.
        ShadowToast.reset();
        action.run();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static QuoteEditorActivity editor(QuotationDetail detail, String orderID) {
        // The editor gets type 2 with a detail passed in, while the failure test uses type 1 with
        // a quoteId to load.
        Intent intent = new Intent(App.getContext(), QuoteEditorActivity.class).putExtra("quotationDetail", detail)
                .putExtra("orderID", orderID).putExtra("clientName", "孙女士").putExtra("type", 2);
        return start(QuoteEditorActivity.class, intent);
    }

    /** A new quotation of two bedrooms, a hall and a bathroom at the guide prices. */
    private static QuotationDetail create() throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        // The counts 2, 1, 1 are the same ones saveQuotation uses, which gives the four rooms
        // checked above.
        QuoteManager.getInstance().createQuotation("", new JSONObject("{\"ws\":2,\"kt\":1,\"wsj\":1}"), listenerInto(got));
        waitFor("the new quotation", () -> got.get() != null);
        QuotationDetail detail = (QuotationDetail) got.get();
        // Each test starts from a named detail, and the submit test replaces the name with its
        // own.
        detail.quotation.name = "朝阳报价";
        return detail;
    }

    private static String name(ListView list, int position) {
        // The name in the tvName of the view that row builds for that position.
        return ((TextView) row(list, position).findViewById(R.id.tvName)).getText().toString();
    }

    private static String cost(Activity editor) {
        // The total, as the editor displays it.
        return ((TextView) editor.findViewById(R.id.tvCost)).getText().toString();
    }
}
