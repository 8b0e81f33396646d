package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.hive.util.FileUtil;
import com.sunny.ImageLoader2;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 聊天图片大图，点击关闭
 */
public class BigImageFragment extends BaseFragment {

    private View rootView;
    private PhotoView mPhotoView;
    private String mUrl;
    private String mLocalPath;

    public static BigImageFragment newInstance(String url, String localPath) {
        BigImageFragment fragment = new BigImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("localPath", localPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString("url");
            mLocalPath = getArguments().getString("localPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_big_image, container, false);
        initWidget(rootView);
        initData();
        initListener();
        return rootView;
    }

    private void initWidget(View view) {
        mPhotoView = (PhotoView) view.findViewById(R.id.pvBig);
    }

    private void initData() {
        // The sender's own file is shown while it still exists; otherwise the picture is fetched.
        // The PhotoView fits whatever drawable the loader sets.
        if (!TextUtils.isEmpty(mLocalPath) && FileUtil.isFileExists(mLocalPath)) {
            ImageLoader2.loadLocal(mLocalPath, mPhotoView);
        } else if (!TextUtils.isEmpty(mUrl)) {
            ImageLoader2.loadRemote(mUrl, mPhotoView);
        }
    }

    private void initListener() {
        mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                popBackStack();
            }
        });
        // The frame is clickable, so no tap reaches the chat below; one that lands on it closes too.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImageLoader2.cancel(mPhotoView);
    }
}
