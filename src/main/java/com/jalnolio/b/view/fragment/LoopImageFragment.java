/*
 * Shows one advertising banner image and opens a target screen when it is tapped. The BannerInfo
 * travels in the arguments as a Serializable object and is read back in onActivityCreated.
 * initData then loads picUrl with a placeholder and picks the destination from banner.type: a web
 * page for "preview", or the grab-work screen for "scramble_type".
 */
package com.jalnolio.b.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnolio.b.R;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.view.activity.GrabWorkActivity;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.common.view.BaseFragment;
import com.sunny.ImageLoader;

/**
 * 广告banner轮播图显示
 */
public class LoopImageFragment extends BaseFragment {

    private ImageView ivBig;

    /**
     * Restored from the arguments in onActivityCreated, so it is null until then; the click
     * handler reads it only after that point.
     */
    private HomepageInfo.BannerInfo banner;

    public static LoopImageFragment newInstance(HomepageInfo.BannerInfo banner) {
        LoopImageFragment fragment = new LoopImageFragment();
        Bundle b = new Bundle();
        // putSerializable requires BannerInfo to implement Serializable, and getSerializable
        // returns a copy when the fragment is recreated.
        b.putSerializable("banner", banner);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loop_image, null);
        initWidget(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        banner = (HomepageInfo.BannerInfo) getArguments().getSerializable("banner");
        initData();
    }

    public void initWidget(View view) {
        ivBig = (ImageView) view.findViewById(R.id.ivBig);
    }

    public void initData() {
        // The banner_loading drawable is shown in ivBig until picUrl finishes loading.
        ImageLoader.load(banner.picUrl).loading(R.drawable.banner_loading).in(ivBig);
        ivBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type must equal the literal. Types matching neither branch, null included,
                // do nothing on tap.
                if ("preview".equals(banner.type)) {
                    WebActivity.showActivity(getActivity(), banner.link, banner.title);
                } else if ("scramble_type".equals(banner.type)) {
                    // Besides the link and title that the web branch uses, this branch also passes
                    // scrambleId.
                    GrabWorkActivity.showActivity(getActivity(), banner.link, banner.title, banner.scrambleId);
                }
            }
        });
    }
}
