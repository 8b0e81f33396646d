package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.activity.ReleaseRecruitJobActivity;
import com.jalnolio.common.view.BaseFragment;

/**
 * 发布选项：发布招工或求职。RecruitJobActivity 和 MyRecruitJobActivity 都用它，
 * 所以不依赖宿主的类型；宿主回到前台时会自己把它关掉。
 */
public class ReleaseFragment extends BaseFragment implements View.OnClickListener {
    private static final int RECRUIT = 0;
    private static final int JOB = 1;

    private View rootView;
    private LinearLayout ll;
    private TextView tvReleaseRecruit, tvReleaseJob, tvCancel;

    public static ReleaseFragment newInstance() {
        return new ReleaseFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_release, container, false);
        initWidget();
        initListener();
        return rootView;
    }

    private void initWidget() {
        ll = (LinearLayout) rootView.findViewById(R.id.ll_release);
        tvReleaseRecruit = (TextView) rootView.findViewById(R.id.tv_release_recruit);
        tvReleaseJob = (TextView) rootView.findViewById(R.id.tv_release_job);
        tvCancel = (TextView) rootView.findViewById(R.id.tv_cancel);
    }

    private void initListener() {
        ll.setOnClickListener(this);
        tvReleaseRecruit.setOnClickListener(this);
        tvReleaseJob.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_release_recruit:
                ReleaseRecruitJobActivity.start(getActivity(), null, null, RECRUIT);
                break;
            case R.id.tv_release_job:
                ReleaseRecruitJobActivity.start(getActivity(), null, null, JOB);
                break;
            case R.id.tv_cancel:
            case R.id.ll_release:
                popBackStack();
                break;
        }
    }
}
