/*
 * Contract for an indicator that shows a ViewPager's current page; it is itself a page change
 * listener for the pager, and takes a further listener through setOnPageChangeListener.
 */
package com.jalnolio.common.view;

import android.support.v4.view.ViewPager;

/**
 * ClassName: PageIndicator.java <br/>
 * Function: 为ViewPager设置页号的包含类 <br/>
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * 设置当前的item
     *
     * @param item 页号
     */
    public void setCurrentItem(int item);

    public void notifyDataSetChanged();
}
