/*
 * Shows a post's pictures full screen in a pager of zoomable PhotoViews, starting at the tapped
 * index, with a counter and an optional description. The picture URLs, the description and the
 * start index arrive as intent extras and are read in initData, which runs after initWidget and
 * before initListener. The pictures list drives the adapter's page count, the image loaded on each
 * page and the counter text.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Post;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.HackyViewPager;
import com.sunny.ImageLoader2;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 施工动态的大图：从点中的那张开始，左右滑动浏览这条动态的全部图片
 */
public class ProjectEnlargeActivity extends BaseActivity {

    private HackyViewPager mViewPager;
    private ImageView ivBack;
    private TextView tvNum;
    private TextView tvDescription;

    private ArrayList<String> pictures;
    private String description;
    private int position;

    /**
     * Post不能序列化，只传图片地址和描述
     */
    public static void showActivity(Activity aty, Post post, int position) {
        Intent it = new Intent(aty, ProjectEnlargeActivity.class);
        // post.pictures must be an ArrayList<String>; a null list is replaced with an empty one in
        // initData.
        it.putStringArrayListExtra("pictures", post.pictures);
        it.putExtra("description", post.description);
        it.putExtra("position", position);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_enlarge);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        mViewPager = (HackyViewPager) findViewById(R.id.viewer);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvNum = (TextView) findViewById(R.id.tvNum);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
    }

    @Override
    public void initData() {
        pictures = getIntent().getStringArrayListExtra("pictures");
        if (pictures == null) {
            pictures = new ArrayList<String>();
        }
        description = getIntent().getStringExtra("description");
        position = getIntent().getIntExtra("position", 0);
        if (TextUtils.isEmpty(description)) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(description);
        }
        mViewPager.setAdapter(new EnlargePagerAdapter());
        // The page listener is set later, in initListener, so nothing reacts to this jump; the
        // counter is therefore set by hand on the next line.
        mViewPager.setCurrentItem(position);
        setNum(position);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setNum(position);
            }
        });
    }

    /**
     * Shows the one-based position over the count, e.g. index 2 of 5 pictures reads 3/5; with no
     * pictures it shows 0/0 instead of 1/0.
     */
    private void setNum(int position) {
        if (pictures.size() == 0) {
            tvNum.setText("0/0");
        } else {
            tvNum.setText((position + 1) + "/" + pictures.size());
        }
    }

    class EnlargePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page gets a new PhotoView, so its zoom state ends when destroyItem removes it.
            PhotoView iv = new PhotoView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The placeholder is set first, and loadRemote is then given this page's URL and view.
            iv.setImageResource(R.drawable.customer_pic_loading);
            ImageLoader2.loadRemote(pictures.get(position), iv);
            // Added at match-parent size in both directions and returned as the page key, which
            // isViewFromObject compares by identity.
            container.addView(iv, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return iv;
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
