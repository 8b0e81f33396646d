/*
 * Shows a time-paged list of dynamic entries. Pull-down clears the list and requests with an empty
 * cursor, while pull-up requests with the last entry's addTime and appends the result. Both paths
 * feed one shared list into DynamicAdapter, and onCreate calls setRefreshing after the listener is
 * installed to start the first load.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.view.adapter.DynamicAdapter;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class DynamicActivity extends BaseActivity {
    private static final String TAG = "ConstructionDetailActivity";
    private ImageView btnBack;
    private PullToRefreshListView lvList;

    private ArrayList<HomepageInfo.Dynamic> list;

    private DynamicAdapter adapter;

    public static void showActivity(Context aty) {
        Intent it = new Intent(aty, DynamicActivity.class);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        initWidget();
        initContent();
        initData();
        initListener();
        // Called last so the adapter and the refresh listener are already in place when the
        // refresh state begins.
        lvList.setRefreshing();
    }

    @Override
    public void initWidget() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
    }

    private void initContent() {
        adapter = new DynamicAdapter(this);
        lvList.setAdapter(adapter);
    }

    @Override
    public void initData() {
        // One list is kept for the life of the screen; both refresh paths change it and hand the
        // same object to the adapter.
        list = new ArrayList<HomepageInfo.Dynamic>();
    }

    @Override
    public void initListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared before the request, so a failed reload leaves it empty.
                list.clear();
                CC.getDynamic("", new SimpleListener<ArrayList<HomepageInfo.Dynamic>>() {
                    @Override
                    public void onFinish(ArrayList<HomepageInfo.Dynamic> dynamics) {
                        // A null result adds nothing but still ends the refresh.
                        if (dynamics != null) {
                            list.addAll(dynamics);
                            adapter.setList(list);
                        }
                        lvList.onRefreshComplete();
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtil.showLongToast(DynamicActivity.this, message);
                        lvList.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The cursor is the addTime of the last loaded entry, or the empty string when
                // nothing is loaded yet; with 20 entries, for example, it sends entry 20's
                // addTime.
                CC.getDynamic((list.size() > 0 ? list.get(list.size() - 1).addTime : ""), new SimpleListener<ArrayList<HomepageInfo.Dynamic>>() {

                    @Override
                    public void onFinish(ArrayList<HomepageInfo.Dynamic> dynamics) {
                        if (dynamics != null) {
                            list.addAll(dynamics);
                            adapter.setList(list);
                        }
                        // Pull-up ends with onLoadMoreComplete rather than onRefreshComplete, on
                        // success and on error.
                        lvList.onLoadMoreComplete();
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtil.showLongToast(DynamicActivity.this, message);
                        lvList.onLoadMoreComplete();
                    }
                });
            }
        });
    }

}
