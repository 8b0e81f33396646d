/*
 * Lays out image views in a grid. A single child is scaled to keep its aspect ratio with its
 * longer side at maxImageSize, and this view takes that size. Two or more children become squares
 * one third of the width less two gaps, placed left to right and wrapped into rows by onLayout.
 */
package com.jalnolio.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.R;

/**
 * ClassName: NinePicLayout.java <br/>
 * Function: 九妹图用的layout <br/>
 */
public class NinePicLayout extends ViewGroup {

    private float density;
    private int screenWidth;
    /**
     * 最大的图片尺寸
     */
    private int maxImageSize;
    /**
     * 空隙
     */
    private int driverSize;

    public NinePicLayout(Context context) {
        super(context);
        init();
    }

    public NinePicLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public NinePicLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NinePicLayout, defStyle, 0);

        driverSize = typedArray.getDimensionPixelSize(R.styleable.NinePicLayout_driverHeight, 0);
        maxImageSize = typedArray.getDimensionPixelSize(R.styleable.NinePicLayout_maxImageSize, 0);

        typedArray.recycle();
        init();
    }

    private void init() {
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        density = getContext().getResources().getDisplayMetrics().density;
        // An attribute left at 0 falls back here: the image limit becomes half the screen width
        // and the gap 5 dp, for example 15 pixels at density 3.
        if (maxImageSize == 0)
            maxImageSize = screenWidth / 2;
        if (driverSize == 0)
            driverSize = (int) (density * 5);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int parentWidth = r - l;
        int childLeft = 0, childTop = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            int rw = childView.getMeasuredWidth();
            int rh = childView.getMeasuredHeight();
            // A child that would pass the right edge starts a new row, one gap plus its own height
            // lower. With width 330, gap 15 and squares of 100, the lefts are 0, 115 and 230, and
            // the fourth child wraps because 345 + 100 > 330.
            if (childLeft + rw > parentWidth) {
                childTop += driverSize + rh;
                childLeft = 0;
            }
            childView.layout(childLeft, childTop, childLeft + rw, childTop + rh);
            childLeft += driverSize + rw;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Column size for three across with two gaps: width 330 and gap 15 give (330 - 30) / 3 =
        // 100.
        int rw = (int) ((parentWidth - driverSize * 2) / 3f);
        int count = getChildCount();
        if (count == 1) { // 单张图片
            // A single image sizes both the child and this view itself in measureChild.
            measureChild(getChildAt(0));
        } else {
            for (int i = 0; i < count; i++) {
                View childView = getChildAt(i);
                childView.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY));
            }

            int rows;
            // Rows are rounded up: 4 images give 2 rows, and the height is 2*100 + 1*15 = 215; no
            // images give no rows and no height.
            if (count % 3 == 0) {
                rows = count / 3;
            } else {
                rows = count / 3 + 1;
            }
            int rh = rows > 0 ? rows * rw + (rows - 1) * driverSize : 0;
            setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));
        }
    }

    /**
     * measure(0, 0) asks for the child's natural size with an unspecified spec. The longer side is
     * then set to maxImageSize, scaling up as well as down: 400 by 200 with a limit of 540 gives
     * 540 by 270, and 300 by 600 gives 270 by 540. A zero side, such as an image not loaded yet,
     * leaves a maxImageSize square.
     */
    private void measureChild(View child) {
        child.measure(0, 0);
        int width = child.getMeasuredWidth();// 获取测量宽
        int height = child.getMeasuredHeight();// 获取测量高
        int rw, rh;

        if (width != 0 && height != 0) {
            if (width > height) { // 宽图
                // 固定最大宽的大小来定高
                rw = maxImageSize;
                rh = height * maxImageSize / width;

            } else { // 长图
                // 固定最大高的大小来定宽
                rh = maxImageSize;
                rw = width * maxImageSize / height;
            }
            child.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));
        } else {
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxImageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxImageSize, MeasureSpec.EXACTLY));
        }
    }
}
