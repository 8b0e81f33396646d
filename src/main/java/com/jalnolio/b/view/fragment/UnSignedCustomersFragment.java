/*
 * Lists unsigned projects from CC in a pull-to-refresh list with an empty-state layout. The view
 * is inflated and wired once, then cached across onCreateView calls. onResume records an analytics
 * event and, if CC.allowQuery permits, triggers the refresh. The refresh listener calls
 * populateData, and its callbacks decide between showing rows and showing the empty view.
 */
package com.jalnolio.b.view.fragment;

import android.app.Activity;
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
import com.jalnolio.b.view.adapter.UnsignedCustomerAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UnSignedCustomersFragment extends BaseFragment {

    private UnsignedCustomerAdapter mAdapter;
    private PullToRefreshListView mListView;
    private LinearLayout mEmptyView;
    private View rootView;
    /**
     * Holds the most recent successful result, which may be null. onError uses it to keep
     * already-displayed rows instead of blanking them.
     */
    private ArrayList<Project> tempList;

    public static UnSignedCustomersFragment newInstance() {
        return new UnSignedCustomersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_unsigned_customers, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            // A view can have only one parent, so the cached view is removed from its old
            // container before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initWidget(View view) {
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mListView.setLastUpdateTimeTag("UnSignedCustomersFragment");
        // Created with no parent so it can be handed to the list whenever the result is empty.
        mEmptyView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.my_customer_empty_list, null);
    }

    private void initData() {
        mAdapter = new UnsignedCustomerAdapter(getActivity());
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

    private void populateData() {
        // Passing false as the second flag is what separates this query from the signed-customers
        // one.
        CC.getProjects(false, false, new SimpleListListener<Project>() {

            @Override
            public void onFinish(ArrayList<Project> list) {
                mListView.onRefreshComplete();
                tempList = list;
                // A null list and an empty list are handled alike. The adapter is cleared with
                // null and the empty layout is shown, so stale rows never remain after a
                // successful empty result.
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
                // Shows the empty layout only if no earlier load produced rows. Otherwise the
                // previous list stays on screen under the error toast.
                if (tempList == null || tempList.size() < 1) {
                    mListView.showEmptyView(mEmptyView);
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showLongToast(getActivity(), message);
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "wdkh2");
        // The refresh runs only when allowQuery approves this fragment. The result of the
        // follow-up call for MyCustomersFragment is discarded.
        if (CC.allowQuery(this)) {
            CC.allowQuery(MyCustomersFragment.class);
            mListView.setRefreshing();
        }
    }

    /**
     * Only delegates to the base class. Unlike the selector fragments, nothing is read from the
     * activity here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
