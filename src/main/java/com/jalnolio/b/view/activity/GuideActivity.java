/*
 * Shows one page for each entry of the guide_texts array in a ViewPager; the inner adapter builds
 * each page on demand and removes it when it leaves the pager's range. Backgrounds cycle through
 * COLORS. Only the last page shows the start button, which closes the activity; every other page
 * shows the swipe hint instead.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseActivity;

/**
 * The first-run guide: a few pages to swipe through; the last one closes it with 开始使用.
 */
public class GuideActivity extends BaseActivity {

    /**
     * Opaque ARGB colors; later pages reuse them in order, so position 3 gets the first color
     * again.
     */
    private static final int[] COLORS = {0xFFFF7E00, 0xFF3DA5E0, 0xFF4CAF50};

    private ViewPager mViewPager;
    private String[] texts;

    public static void start(Context context) {
        Intent starter = new Intent(context, GuideActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        mViewPager = (ViewPager) findViewById(R.id.vpGuide);
    }

    @Override
    public void initData() {
        // Must be loaded before the adapter is set, because getCount reads its length.
        texts = getResources().getStringArray(R.array.guide_texts);
        mViewPager.setAdapter(new GuidePagerAdapter());
    }

    @Override
    public void initListener() {
    }

    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return texts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.item_guide_page, container, false);
            page.setBackgroundColor(COLORS[position % COLORS.length]);
            ((TextView) page.findViewById(R.id.tvGuideText)).setText(texts[position]);
            // With a single text, the only page is also the last, so it shows the button and no
            // hint.
            boolean last = position == getCount() - 1;
            page.findViewById(R.id.tvGuideHint).setVisibility(last ? View.GONE : View.VISIBLE);
            Button btnStart = (Button) page.findViewById(R.id.btnStart);
            btnStart.setVisibility(last ? View.VISIBLE : View.GONE);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The page is added here and returned as its own key; isViewFromObject then matches by
            // identity, and destroyItem removes that same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
