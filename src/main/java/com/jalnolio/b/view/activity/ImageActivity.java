/*
 * A full-screen, swipeable image viewer that shows a list of remote image URLs. It opens at a
 * chosen index and keeps a "current/total" counter up to date. showActivity puts the URL list and
 * start index into the Intent, and initData reads them back and attaches SamplePagerAdapter. The
 * adapter builds one zoomable PhotoView per page and starts a remote load with a placeholder. The
 * load callbacks post to the activity's Handler, which swaps in the bitmap or an error image. The
 * page-change listener rewrites the counter on each swipe.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.HackyViewPager;
import com.sunny.ImageLoader2;
import com.sunny.cache.BaseLoadListener;
import com.sunny.cache.CacheWorker;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ImageActivity extends BaseActivity {

    private HackyViewPager mViewPager;
    private ImageView ivBack;
    private TextView tvNum;
    private TextView tvCount;

    private ArrayList<String> urls;
    private int position;

    /**
     * position is a zero-based index into list, and the viewer opens on that page.
     */
    public static void showActivity(Context aty, int position, ArrayList<String> list) {
        Intent it = new Intent(aty, ImageActivity.class);
        it.putExtra("urls", list);
        it.putExtra("position", position);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);

        // initWidget must run first, because initData and initListener both use the views it looks
        // up.
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        mViewPager = (HackyViewPager) findViewById(R.id.viewer);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvNum = (TextView) findViewById(R.id.tvNum);
        tvCount = (TextView) findViewById(R.id.tvCount);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                // The counter is one-based: selecting page 0 of 5 URLs shows "1" and "/5".
                tvNum.setText("" + (position + 1));
                tvCount.setText("/" + urls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initData() {
        // The Handler is created here on the main thread before the adapter is set, because every
        // image callback posts its view update through it.
        handler = new Handler();
        urls = getIntent().getStringArrayListExtra("urls");
        position = getIntent().getIntExtra("position", 0);
        // The adapter is set before setCurrentItem, because the pager clamps the requested item to
        // the adapter's count.
        mViewPager.setAdapter(new SamplePagerAdapter());
        mViewPager.setCurrentItem(position);
        tvNum.setText("" + (position + 1));
        tvCount.setText("/" + urls.size());
    }

    private Handler handler;

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A missing URL list gives zero pages instead of a null dereference inside the pager.
            return urls == null ? 0 : urls.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {
            // Each page gets a fresh PhotoView, which destroyItem later detaches, so views are not
            // reused across pages.
            final PhotoView iv = new PhotoView(container.getContext());
            // CENTER_INSIDE never scales up, so the small loading and error drawables keep their
            // own size.
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The load_pic placeholder is shown while the remote image is fetched, and the result
            // arrives in one of the two callbacks below.
            ImageLoader2.loadRemote(urls.get(position), iv, new CacheWorker.Builder(iv.getWidth(), iv.getHeight()).setLoadingImage(R.drawable.load_pic), new BaseLoadListener() {
                @Override
                public void onFinish(ImageView imageView, final BitmapDrawable drawable, CacheWorker.Builder cacheParams, int isCached) {
                    // Posting to the main-thread Handler keeps the view change on the UI thread,
                    // whichever thread the loader calls back on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The real image switches to FIT_CENTER so that it fills the page
                            // while keeping its aspect ratio.
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            iv.setImageDrawable(drawable);
                        }
                    });
                }

                @Override
                public void onError() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iv.setImageResource(R.drawable.load_error);
                        }
                    });
                }
            });
            // Now just add PhotoView to ViewPager and return it
            container.addView(iv, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the PhotoView that instantiateItem added, so removing it frees the
            // page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

    }
}
