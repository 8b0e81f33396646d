/*
 * Lists signed projects fetched through CC in a pull-to-refresh list, and swaps in an empty-state
 * layout when there is nothing to show. The view is built once and cached. onResume starts a
 * refresh only when CC.allowQuery approves. That refresh runs populateData, whose callbacks update
 * the adapter and the empty view.
 */
package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.view.adapter.SignedCustomersAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SignedCustomersFragment extends BaseFragment {

    private SignedCustomersAdapter mAdapter;
    private PullToRefreshListView mListView;
    private LinearLayout mEmptyView;
    private View rootView;
    /**
     * Holds the last list delivered to onFinish, which may be null. onError reads it to decide
     * whether the rows already on screen should stay.
     */
    private ArrayList<Project> tempList;

    public static SignedCustomersFragment newInstance() {
        return new SignedCustomersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_signed_customers, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            // Detaches the cached view from its earlier container so the caller can attach it
            // again without an IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initWidget(View view) {
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mListView.setLastUpdateTimeTag("SignedCustomersFragment");
        // Inflated without a parent and reused each time the list has nothing to display.
        mEmptyView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.my_customer_empty_list, null);
    }

    private void initData() {
        mAdapter = new SignedCustomersAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                populateData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "wdkh1");
        // The second allowQuery call's return value is ignored. setRefreshing shows the refresh
        // indicator and, through the listener set in initListener, ends up calling populateData.
        if (CC.allowQuery(this)) {
            CC.allowQuery(MyCustomersFragment.class);
            mListView.setRefreshing();
        }
    }

    private void populateData() {
        // The second flag is the only argument that differs from the call in
        // UnSignedCustomersFragment.
        CC.getProjects(false, true, new SimpleListListener<Project>() {

            @Override
            public void onFinish(ArrayList<Project> list) {

                // The indicator is stopped first in both callbacks, whatever the outcome.
                mListView.onRefreshComplete();
                tempList = list;
                if (list != null && list.size() >= 1) {
                    mListView.hideEmptyView();
                    mAdapter.setList(list);
                } else {
                    mAdapter.setList(null);
                    mListView.showEmptyView(mEmptyView);
                }
            }

            @Override
            public void onError(String message) {
                mListView.onRefreshComplete();
                // A failed refresh keeps existing rows. If the previous load returned 3 projects,
                // they stay visible and only the toast appears. The empty view replaces the list
                // only when nothing was loaded before. Null or empty messages produce no toast.
                if (tempList == null || tempList.size() < 1) {
                    mListView.showEmptyView(mEmptyView);
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showLongToast(getActivity(), message);
                }
            }

        });
    }
}
