/*
 * Shows a full-area error layout; a tap anywhere on it calls onNetworkErrorClick on the host
 * activity when the host implements NetworkErrorClickListener, which for NetworkActivity runs
 * onRefresh.
 */
package com.jalnolio.common.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.R;

/**
 * ClassName: LoadErrorFragment.java <br/>
 * Function: 网络数据出错的提示层 <br/>
 */
public class LoadErrorFragment extends BaseFragment {
    public static LoadErrorFragment newInstance() {
        return new LoadErrorFragment();
    }

    /**
     * Null when the host does not implement the listener, in which case taps do nothing.
     */
    NetworkErrorClickListener click;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NetworkErrorClickListener) {
            click = (NetworkErrorClickListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.lib_fragment_error, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (click != null)
                    click.onNetworkErrorClick();
            }
        });
        return view;
    }

}
