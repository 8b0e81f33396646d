/*
 * Provides a fragment that only shows the loading layout from the pull-to-refresh library's
 * resources. newInstance builds it without arguments, and onCreateView inflates the layout without
 * attaching it to the container.
 */
package com.jalnolio.common.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.R;

/**
 * 加载中的提示层
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_fragment_loading, container, false);
    }
}
