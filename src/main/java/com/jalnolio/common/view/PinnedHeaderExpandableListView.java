/*
 * Draws a separate header view over the top of an ExpandableListView for the group of the first
 * visible row. The adapter must also implement HeaderAdapter, or no header is shown. The adapter
 * says for each position whether the header is hidden, shown or pushed up, and it fills the header
 * in. The header is sized in measure, placed again on each layout and scroll, painted after the
 * rows, and taps on it open or close its group.
 */
package com.jalnolio.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ClassName: PinnedHeaderExpandableListView.java <br/>
 * Function: 分组头固定在顶部的ExpandableListView: the group of the first visible row keeps its
 * header at the top, pushed up by the next group's own header; a tap on it opens or closes the group <br/>
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Implemented by the list's adapter. A tap on the header sets the group click status to 1 on
     * expand and to 0 on collapse.
     */
    public interface HeaderAdapter {
        /** 0: no header; 1: header shown; 2: header pushed up by the next group. */
        int getHeaderState(int groupPosition, int childPosition);

        /**
         * This view always passes alpha 255.
         */
        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    /**
     * Not added as a child: it is measured, laid out and drawn by hand here.
     */
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private HeaderAdapter headerAdapter;

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listens to its own scrolling to move the header; a listener set later through
        // setOnScrollListener replaces this one.
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView();
    }

    private void configureHeaderView() {
        if (headerView == null || headerAdapter == null || getChildCount() == 0) {
            headerVisible = false;
            return;
        }
        // The packed position of the first visible flat row; for a group row the child part is -1.
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        // A row in no group, such as a list header or footer, is passed on as group -1.
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) group = -1;
        switch (headerAdapter.getHeaderState(group, child)) {
            case 1:
                headerAdapter.configureHeader(headerView, group, child, 255);
                headerView.layout(0, 0, headerWidth, headerHeight);
                headerVisible = true;
                break;
            case 2:
                // While the first row's bottom is above the header's height, the header moves up
                // by the difference: bottom 30 and height 48 put it at -18, so the next group
                // seems to push it out.
                int bottom = getChildAt(0).getBottom();
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                headerAdapter.configureHeader(headerView, group, child, 255);
                headerView.layout(0, y, headerWidth, headerHeight + y);
                headerVisible = true;
                break;
            default:
                headerVisible = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the rows so it lies on top of them.
        if (headerVisible) drawChild(canvas, headerView, getDrawingTime());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event inside the header's bounds is consumed, not only the one that ends the tap,
        // so the rows below do not react.
        if (headerVisible && ev.getY() <= headerView.getBottom() && ev.getX() <= headerWidth) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
                if (isGroupExpanded(group)) {
                    collapseGroup(group);
                    headerAdapter.setGroupClickStatus(group, 0);
                } else {
                    expandGroup(group);
                    headerAdapter.setGroupClickStatus(group, 1);
                }
                // Scrolls so that the group's own row is at the top after it opens or closes.
                setSelectedGroup(group);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView();
    }
}
