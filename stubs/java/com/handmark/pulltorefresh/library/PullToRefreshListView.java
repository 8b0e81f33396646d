// Stand-in for the (modified) Android-PullToRefresh PullToRefreshListView: the pull-to-refresh list with empty views.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private AbsListView.OnScrollListener mScrollListener;
    private View mShownEmptyView;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView list = new ListView(context);
        // Where the library keeps its loading frame: callers count this row (position - 1).
        list.addHeaderView(new FrameLayout(context), null, false);
        // Stopping the scroll at the last row loads more, as a pull up there does.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    loadMore();
                }
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    /** Shown in place of the list while its adapter is empty. */
    public void setEmptyView(View view) {
        addOver(view);
        mRefreshableView.setEmptyView(view);
    }

    /** Shown over the list until hideEmptyView. */
    public void showEmptyView(View view) {
        hideEmptyView();
        addOver(view);
        view.setVisibility(VISIBLE);
        mShownEmptyView = view;
    }

    public void hideEmptyView() {
        if (mShownEmptyView != null) {
            mShownEmptyView.setVisibility(GONE);
            mShownEmptyView = null;
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        View first = mRefreshableView.getChildAt(0);
        return mRefreshableView.getVisibility() != VISIBLE || first == null
                || mRefreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= mRefreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = mRefreshableView;
        int last = list.getCount() - 1;
        if (list.getVisibility() != VISIBLE) {
            return true;
        }
        if (list.getLastVisiblePosition() < last) {
            return false;
        }
        View child = list.getChildAt(last - list.getFirstVisiblePosition());
        return child == null || child.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
