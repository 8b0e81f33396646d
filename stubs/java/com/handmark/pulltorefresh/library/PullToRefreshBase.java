// Stand-in for the (modified) Android-PullToRefresh PullToRefreshBase: pull down to refresh, pull up to load more; views built in code.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Pull down and pull up (load more) both on. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnResizeListener {
        void onResize(int height);
    }

    protected final T mRefreshableView;
    private final FrameLayout mWrapper;
    private final TextView mHeader;
    private final TextView mFooter;
    private final int mTouchSlop;
    private final int mThreshold;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    private OnResizeListener mResizeListener;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    private String mTimeTag;
    private float mDownX;
    private float mDownY;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int mPull;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * In this stub the attributes reach only LinearLayout. The public PullToRefreshBase also reads
     * its own ptr attributes from them, such as the mode. Here, pulling down is always allowed and
     * pulling up only once an OnRefreshListener2 is set.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (56 * getResources().getDisplayMetrics().density);
        mHeader = bar(context);
        mFooter = bar(context);
        mWrapper = new FrameLayout(context);
        mRefreshableView = createRefreshableView(context);
        mWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mThreshold));
        addView(mWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mThreshold));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
        mListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
        mListener = null;
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mResizeListener = listener;
    }

    /** The key under which the time of the last refresh is kept and shown. */
    public void setLastUpdateTimeTag(String tag) {
        mTimeTag = tag;
    }

    /** Shows the refreshing header and calls the refresh listener on the next main-loop pass. */
    public void setRefreshing() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        show(mHeader, mThreshold, "正在刷新..." + lastTime());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callRefresh();
            }
        });
    }

    /** Ends a refresh and a load-more alike. */
    public void onRefreshComplete() {
        if (mRefreshing && mTimeTag != null) {
            prefs().edit().putLong(mTimeTag, System.currentTimeMillis()).apply();
        }
        mRefreshing = false;
        mHeader.setVisibility(GONE);
        onLoadMoreComplete();
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
        mFooter.setVisibility(GONE);
    }

    protected void loadMore() {
        if (mListener2 != null && !mLoadingMore) {
            mLoadingMore = true;
            show(mFooter, mThreshold, "正在加载...");
            mListener2.onPullUpToRefresh(this);
        }
    }

    /** Puts a view over the refreshable view, taking it from where it was. */
    protected void addOver(View view) {
        if (view.getParent() != mWrapper) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mWrapper.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void callRefresh() {
        if (mListener != null) {
            mListener.onRefresh(this);
        } else if (mListener2 != null) {
            mListener2.onPullDownToRefresh(this);
        } else {
            onRefreshComplete();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mResizeListener != null) {
            mResizeListener.onResize(h);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startPull(ev);
        }
        return mPull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && mPull == 0) {
            startPull(ev);
        }
        if (mPull == 0) {
            return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        }
        int distance = (int) Math.abs(ev.getY() - mDownY) / 2;
        boolean far = distance >= mThreshold;
        if (action == MotionEvent.ACTION_MOVE) {
            if (mPull > 0) {
                show(mHeader, distance, (far ? "松开刷新" : "下拉刷新") + lastTime());
            } else {
                show(mFooter, distance, far ? "松开加载更多" : "上拉加载更多");
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean go = far && action == MotionEvent.ACTION_UP;
            if (mPull > 0 && go) {
                mRefreshing = true;
                show(mHeader, mThreshold, "正在刷新..." + lastTime());
                callRefresh();
            } else if (mPull < 0 && go) {
                loadMore();
            } else {
                (mPull > 0 ? mHeader : mFooter).setVisibility(GONE);
            }
            mPull = 0;
        }
        return true;
    }

    private void startPull(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        if (dy > 0 && !mRefreshing && isReadyForPullStart()) {
            mPull = 1;
        } else if (dy < 0 && !mLoadingMore && mListener2 != null && isReadyForPullEnd()) {
            mPull = -1;
        }
    }

    private static TextView bar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setVisibility(GONE);
        return bar;
    }

    private static void show(TextView bar, int height, String text) {
        bar.setText(text);
        bar.getLayoutParams().height = height;
        bar.setLayoutParams(bar.getLayoutParams());
        bar.setVisibility(VISIBLE);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("pull_to_refresh", Context.MODE_PRIVATE);
    }

    private String lastTime() {
        long time = mTimeTag == null ? 0 : prefs().getLong(mTimeTag, 0);
        return time == 0 ? "" : "\n最后更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
