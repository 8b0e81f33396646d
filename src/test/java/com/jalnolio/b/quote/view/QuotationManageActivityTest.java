/*
 * Starts the quotation management screen for a project and walks its three tabs, checking on each
 * the add label and which editor the add button starts. It also checks that the guide overlay
 * hides on a tap and stays hidden on a later start of the screen.
 */
package com.jalnolio.b.quote.view;

import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model2.Project;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quotation management: its tabs, the guide overlay and the add button. */
@RunWith(RobolectricTestRunner.class)
public class QuotationManageActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
    }

    @Test
    public void tabsGuideAndAdd() {
        Project project = new Project();
        project.measureID = "40007";
        project.clientName = "孙女士";
        Intent intent = new Intent(App.getContext(), QuotationManageActivity.class).putExtra("project", project);
        QuotationManageActivity activity = start(QuotationManageActivity.class, intent);
        View guide = activity.findViewById(R.id.rl);
        // On this first start the overlay is showing.
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("新建报价", ((TextView) activity.findViewById(R.id.tv_addtext)).getText().toString());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        // getCount includes header views, so at least two adapter entries, headers included, must
        // load before the add button is tried.
        waitFor("the quotations", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);

        // getNextStartedActivity consumes this start, so the next check sees only what the
        // template tab's add button starts.
        activity.findViewById(R.id.ivAdd).performClick();
        assertEquals(HouseTypeSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.tab_quote_templet).performClick();
        assertEquals("新建模板", ((TextView) activity.findViewById(R.id.tv_addtext)).getText().toString());
        activity.findViewById(R.id.ivAdd).performClick();
        assertEquals(TemplateEditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.tab_quote_guide).performClick();
        // The guide tab has nothing to add, so its button is INVISIBLE and keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivAdd).getVisibility());

        // The overlay shows once: a second visit of the screen keeps it hidden.
        QuotationManageActivity again = start(QuotationManageActivity.class, intent);
        assertEquals(View.GONE, again.findViewById(R.id.rl).getVisibility());
    }
}
