/*
 * Wraps the caller's PagerAdapter in an inner adapter that puts a copy of the last page at pager
 * position 0 and a copy of the first at count + 1, so n pages take n + 2 pager positions. Each
 * public position goes through toRealPosition or a shift by one. The inner scroll listener jumps
 * off a copy once scrolling stops, so the pager does not come to rest there. One page or none gets
 * no copies.
 */
package com.jalnolio.common.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that loops: after the last page comes the first again, and before the first the
 * last. Positions seen from outside (getCurrentItem, setCurrentItem, the page listener) are real
 * ones; the pager itself holds a copy of the last page before the first and of the first after
 * the last, and jumps over them.
 */
public class LoopViewPager extends ViewPager {

    private PagerAdapter realAdapter;
    /**
     * Receives real positions; the base pager itself only holds the inner listener set in the
     * constructor.
     */
    private OnPageChangeListener outerListener;

    /** The real page of a pager position, for a loop of count pages. */
    public static int toRealPosition(int position, int count) {
        // An empty loop maps every position to 0, which also keeps the modulo from dividing by
        // zero.
        if (count <= 0) return 0;
        // Pager position 1 is real page 0. For count 3, position 4 gives 3 % 3 = 0, and position 0
        // gives -1, which the next line turns into 2 because Java's % keeps the sign.
        int real = (position - 1) % count;
        return real < 0 ? real + count : real;
    }

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set through super because the overridden setOnPageChangeListener only stores the outer
        // listener.
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (outerListener != null) outerListener.onPageScrolled(toRealPosition(position, realCount()), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (outerListener != null) outerListener.onPageSelected(toRealPosition(position, realCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int position = LoopViewPager.super.getCurrentItem();
                int count = realCount();
                // Acts only when idle on a copy. For count 3, resting on 0 jumps to 3 and resting
                // on 4 jumps to 1, without animation so the swap is not seen.
                if (state == SCROLL_STATE_IDLE && count > 1 && (position == 0 || position == count + 1)) {
                    LoopViewPager.super.setCurrentItem(toRealPosition(position, count) + 1, false);
                }
                if (outerListener != null) outerListener.onPageScrollStateChanged(state);
            }
        });
    }

    private int realCount() {
        return realAdapter == null ? 0 : realAdapter.getCount();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        realAdapter = adapter;
        // The base pager gets the wrapper, and null clears it; getAdapter still returns the
        // caller's adapter.
        super.setAdapter(adapter == null ? null : new LoopAdapter());
        super.setCurrentItem(1, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return realAdapter;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        outerListener = listener;
    }

    @Override
    public int getCurrentItem() {
        return toRealPosition(super.getCurrentItem(), realCount());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Real page item sits one place further on, after the copy at 0.
        super.setCurrentItem(item + 1, smoothScroll);
    }

    /** The real pages plus the two copies at the ends; the real adapter's getItem maps them with toRealPosition. */
    private class LoopAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int count = realCount();
            // With one page or none, looping is off and the count passes through unchanged.
            return count > 1 ? count + 2 : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Without copies the position is shifted by one so that toRealPosition still gives the
            // right page: position 0 becomes 1, which maps to 0.
            return realAdapter.instantiateItem(container, realCount() > 1 ? position : position + 1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            realAdapter.destroyItem(container, realCount() > 1 ? position : position + 1, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return realAdapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            realAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            realAdapter.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            realAdapter.setPrimaryItem(container, position, object);
        }

        @Override
        public Parcelable saveState() {
            return realAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            realAdapter.restoreState(state, loader);
        }
    }
}
