/*
 * Drives the template tab of QuotationManageActivity and the screens it opens under Robolectric,
 * with each test starting from TestSupport.reset and a new foreman made in setUp. The first test
 * seeds two templates through saveTemplate, then sticks, previews, notes, copies and deletes rows,
 * checking the list order after each reload. The second builds a template from the guide prices by
 * walking the editor, room and item screens, handing each screen's result intent back to its
 * parent with receiveResult. The third asks QuoteManager for a guide room directly. Loads and
 * saves finish asynchronously, so every check that depends on them polls through waitFor.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.listenerInto;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static com.jalnolio.b.quote.view.HouseTypeSelectActivityTest.popup;
import static com.jalnolio.b.quote.view.HouseTypeSelectActivityTest.saveTemplate;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.row;
import static com.jalnolio.b.quote.view.QuotationFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Templates: the list and its actions, and a template made from the guide prices or a copy. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTempletFragmentTest {

    @Before
    public void setUp() {
        // Reset comes first so templates and accounts from earlier tests are gone before the new
        // foreman is made.
        TestSupport.reset();
        TestSupport.newForeman("abc123");
    }

    @Test
    public void listViewStickNoteCopyDelete() throws Exception {
        saveTemplate("简装模板", 27);
        saveTemplate("精装模板", 30);
        QuotationManageActivity activity = start(QuotationManageActivity.class, new Intent(App.getContext(), QuotationManageActivity.class));
        activity.findViewById(R.id.tab_quote_templet).performClick();
        // list(activity) is looked up again on each poll. The template saved second, 精装模板, is
        // expected at the top once both rows are in.
        waitFor("the templates", () -> rows(list(activity)) == 2);
        ListView list = list(activity);
        assertEquals("精装模板", name(list, 0));

        // Sticking row 1 (简装模板) moves it above the other one. The wait checks position 0 rather
        // than a count, because the count stays at 2.
        row(list, 1).findViewById(R.id.btn_quotation_gotop).performClick();
        waitFor("the stuck one first", () -> "简装模板".equals(name(list, 0)));

        row(list, 0).findViewById(R.id.btn_quotation_edit).performClick();
        // follow takes the activity started by the edit click: a preview of the stuck template,
        // with six room groups once it has loaded.
        Activity preview = follow(activity);
        ExpandableListView rooms = preview.findViewById(R.id.expList);
        waitFor("the template", () -> rooms.getExpandableListAdapter().getGroupCount() == 6);
        assertEquals("简装模板", ((TextView) preview.findViewById(R.id.tvQuoteName)).getText().toString());

        row(list, 0).findViewById(R.id.btn_quotation_note).performClick();
        // The note box is ready once et_note exists and the latest dialog is no longer showing,
        // meaning the stored note has been fetched.
        waitFor("the note", () -> activity.findViewById(R.id.et_note) != null && !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) activity.findViewById(R.id.et_note)).setText("主材由业主自购");
        activity.findViewById(R.id.btn_ok).performClick();
        // et_note disappearing shows the box closed after the save went through.
        waitFor("the note saved", () -> activity.findViewById(R.id.et_note) == null);
        row(list, 0).findViewById(R.id.btn_quotation_note).performClick();
        // Opening the note again must show the saved text read back, not what was typed.
        waitFor("the note again", () -> activity.findViewById(R.id.et_note) != null
                && "主材由业主自购".equals(((EditText) activity.findViewById(R.id.et_note)).getText().toString()));
        // Cancel closes the box without saving again.
        activity.findViewById(R.id.btn_cancel).performClick();

        row(list, 0).findViewById(R.id.btn_quotation_copy).performClick();
        Activity copy = follow(activity);
        EditText copyName = copy.findViewById(R.id.etQuoteName);
        // The copy editor opens with the source name filled in. It is renamed so the copy can be
        // told apart in the list afterwards.
        waitFor("the copy", () -> "简装模板".equals(copyName.getText().toString()));
        copyName.setText("简装模板二");
        copy.findViewById(R.id.ivSave).performClick();
        waitFor("the copy saved", () -> "模板保存成功".equals(ShadowToast.getTextOfLatestToast()));

        // Row 1 here is 精装模板, as the end state shows: afterwards only the copy and 简装模板 are left.
        row(list, 1).findViewById(R.id.btn_quotation_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        // The list reloads after the deletion, with the copy at the top.
        waitFor("the list after deleting", () -> "简装模板二".equals(name(list, 0)));
        assertEquals(2, rows(list));
        // The stuck template now sits below the copy.
        assertEquals("简装模板", name(list, 1));
    }

    @Test
    public void newTemplateFromTheGuidePrices() {
        QuotationManageActivity manage = start(QuotationManageActivity.class, new Intent(App.getContext(), QuotationManageActivity.class));
        manage.findViewById(R.id.tab_quote_templet).performClick();
        // ivAdd opens an editor seeded with the six guide rooms.
        manage.findViewById(R.id.ivAdd).performClick();
        Activity editor = follow(manage);
        ListView rooms = editor.findViewById(R.id.lvList);
        waitFor("the guide rooms", () -> rows(rooms) == 6);
        ((EditText) editor.findViewById(R.id.etQuoteName)).setText("我的模板");

        row(rooms, 1).performClick();
        // The intent is peeked before follow consumes it, so it can be matched later when the
        // room's result is handed back.
        Intent toRoom = shadowOf(editor).peekNextStartedActivity();
        Activity room = follow(editor);
        ListView items = room.findViewById(R.id.lvList);
        // The second guide room starts with three items.
        assertEquals(3, rows(items));
        room.findViewById(R.id.ivAdd).performClick();
        Intent toItem = shadowOf(room).peekNextStartedActivity();
        Activity item = follow(room);
        ((EditText) item.findViewById(R.id.etName)).setText("美缝");
        item.findViewById(R.id.ivExpandArrow).performClick();
        ((ListView) popup().getContentView().findViewById(R.id.list)).performItemClick(null, 5, 5);
        ((EditText) item.findViewById(R.id.etPrice)).setText("15");
        ((EditText) item.findViewById(R.id.etInstructions)).setText("环氧彩砂");
        item.findViewById(R.id.btSave).performClick();
        // Robolectric does not pass results between activities on its own, so the item's result
        // intent is delivered to the room by hand under request code 1001.
        shadowOf(room).receiveResult(toItem, 1001, shadowOf(item).getResultIntent());
        assertEquals(4, rows(items));
        assertEquals("美缝", ((TextView) row(items, 3).findViewById(R.id.tvName)).getText().toString());
        // The price typed as "15" is shown as "15.0", so it goes through a decimal number before
        // display.
        assertEquals("15.0", ((TextView) row(items, 3).findViewById(R.id.tvPrice)).getText().toString());

        row(items, 0).performClick();
        toItem = shadowOf(room).peekNextStartedActivity();
        item = follow(room);
        ((EditText) item.findViewById(R.id.etPrice)).setText("80");
        item.findViewById(R.id.btSave).performClick();
        // 80 lies outside the allowed range for this guide item, so the save is refused with that
        // toast and produces no result.
        assertEquals("该项单价的输入价格范围为：49.5-60.5", ShadowToast.getTextOfLatestToast());
        ((EditText) item.findViewById(R.id.etPrice)).setText("58");
        item.findViewById(R.id.btSave).performClick();
        shadowOf(room).receiveResult(toItem, 1001, shadowOf(item).getResultIntent());

        room.findViewById(R.id.ivBack).performClick();
        // Back from the room yields its result, which carries the changed items to the editor.
        shadowOf(editor).receiveResult(toRoom, 1001, shadowOf(room).getResultIntent());
        editor.findViewById(R.id.ivSave).performClick();
        waitFor("the template saved", () -> "模板保存成功".equals(ShadowToast.getTextOfLatestToast()));
        editor.findViewById(R.id.ivPreview).performClick();
        Activity preview = follow(editor);
        assertEquals("我的模板", ((TextView) preview.findViewById(R.id.tvQuoteName)).getText().toString());
        ExpandableListView groups = preview.findViewById(R.id.expList);
        // Group 1 holds the three guide items plus 美缝; editing the first item changed it without
        // adding a row.
        assertEquals(4, groups.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void addsARoomOfTheGuidePrices() {
        AtomicReference<Object> got = new AtomicReference<>();
        // listenerInto stores whatever the callback delivers, so got stays null until the room
        // arrives. "kt" must give 客厅 with four items.
        QuoteManager.getInstance().addTemplateRoom("kt", listenerInto(got));
        waitFor("the room", () -> got.get() != null);
        TemplateDetail.Room room = (TemplateDetail.Room) got.get();
        assertEquals("客厅", room.name);
        assertEquals(4, room.items.size());
    }

    private static ListView list(Activity activity) {
        // The template rows live in the inner ListView of the PullToRefreshListView, not in the
        // wrapper.
        return ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
    }

    private static String name(ListView list, int position) {
        // Reads the template name shown in the row at that position.
        return ((TextView) row(list, position).findViewById(R.id.tv_quotation_name)).getText().toString();
    }
}
