/*
 * Lays out its children as square cells, three per row, with a gap between cells. The width comes
 * from the parent's spec and the height from the number of rows.
 */
package com.jalnolio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ClassName: NinePicLayoutV2.java <br/>
 * Function: 九宫格的layout: every picture, a single one too, in a square cell of three columns <br/>
 */
public class NinePicLayoutV2 extends ViewGroup {

    /**
     * Gap between cells in pixels, 5 dp at the screen's density.
     */
    private int driverSize;

    public NinePicLayoutV2(Context context) {
        this(context, null);
    }

    public NinePicLayoutV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        driverSize = (int) (getResources().getDisplayMetrics().density * 5);
    }

    private int cellSize(int width) {
        // Two gaps share the row with three cells: at width 1080 and density 3 the gap is 15, so a
        // cell is (1080 - 30) / 3 = 350.
        return (int) ((width - driverSize * 2) / 3f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        // Rows round up, so 4 children give (4 + 2) / 3 = 2 rows; with no children the height is
        // 0.
        int rows = (count + 2) / 3;
        setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * driverSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Column comes from i % 3 and row from i / 3, each step being one cell plus one gap;
            // padding is not added.
            int left = (i % 3) * (cell + driverSize);
            int top = (i / 3) * (cell + driverSize);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
