/*
 * Shows the system messages in a pull-to-refresh list: each pull replaces the list with a new
 * CC.getSystemMessages() result. Stopping a scroll on the last row appends the page that follows
 * the last message's remoteID. onCreate starts the first refresh, which may be served from cache,
 * and mLoadMoreBlocked and noCache carry state between the refresh, scroll and load callbacks. A
 * connectivity receiver, registered in onCreate and unregistered in onDestroy, shows or hides the
 * network error bar. Tapping a message that has a url opens it in WebActivity.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.SystemMessage;
import com.jalnolio.b.receiver.NetworkStatusChangeReceiver;
import com.jalnolio.b.view.adapter.ClubMsgAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 俱乐部消息
 */
public class SystemMessageActivity extends BaseActivity {
    /**
     * Takes any Context and starts the activity with no extras.
     */
    public static void showActivity(Context aty) {
        Intent it = new Intent(aty, SystemMessageActivity.class);
        aty.startActivity(it);
    }

    private ImageView btnBack;
    private LinearLayout rlNetworkError;
    private PullToRefreshListView lvClubMsg;
    private ListView listView;
    private ClubMsgAdapter adapter;

    /**
     * Backing data for the adapter; item clicks and load-more read it, so it must match what the
     * adapter shows.
     */
    private ArrayList<SystemMessage> list;
    /**
     * true while a load-more is under way or after one came back empty, so scrolling to the end
     * asks for no more until messages arrive or an error resets it.
     */
    private boolean mLoadMoreBlocked = false;
    private NetworkStatusChangeReceiver networkStatusChangeReceiver;
    /**
     * false only for the first pull-to-refresh, which delivers the cache first; it is set to true
     * right after the request is sent, so later refreshes skip the cache.
     */
    private boolean noCache = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_msg);
        initWidget();
        initContent();
        initData();
        initListener();
        // setRefreshing() triggers the OnRefreshListener set in initListener(), so the listeners
        // must be in place before this call.
        lvClubMsg.setRefreshing();
        registerReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Drops the shown messages and starts a refresh for the new intent; initData() then gives
        // a new empty list.
        if (adapter != null)
            adapter.setList(null);
        lvClubMsg.setRefreshing();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁广播接收者
        if (networkStatusChangeReceiver != null) {
            // Pairs with registerReceiver() in onCreate; the null check covers a destroy that
            // happens before registration.
            unregisterReceiver(networkStatusChangeReceiver);
        }
    }

    /**
     * 网络变化广播接收
     */
    private void registerReceiver() {
        //网络变化
        IntentFilter mIntentFilterNetworkStatus = new IntentFilter();
        mIntentFilterNetworkStatus.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver only toggles the error bar; the list is not reloaded when the network comes
        // back.
        networkStatusChangeReceiver = new NetworkStatusChangeReceiver(new NetworkStatusChangeReceiver.NetworkStatusListener() {

            public void onNetworkAvailable() {
                rlNetworkError.setVisibility(View.GONE);
            }

            public void onNetworkUnavailable() {
                rlNetworkError.setVisibility(View.VISIBLE);
            }

        });
        registerReceiver(networkStatusChangeReceiver, mIntentFilterNetworkStatus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void initWidget() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        rlNetworkError = (LinearLayout) findViewById(R.id.rlNetworkError);
        lvClubMsg = (PullToRefreshListView) findViewById(R.id.lvClubMsg);
        lvClubMsg.setLastUpdateTimeTag("SystemMessageActivity");
        listView = lvClubMsg.getRefreshableView();
    }

    private void initContent() {
        adapter = new ClubMsgAdapter(this);
        lvClubMsg.setAdapter(adapter);
    }

    @Override
    public void initData() {
        list = new ArrayList<>();
    }

    @Override
    public void initListener() {
        //设置网络
        rlNetworkError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The error bar opens the system wireless settings.
                AndroidUtil.startActivitySettingWireless(SystemMessageActivity.this);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvClubMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions from the wrapped ListView count the pull-to-refresh header row, so
                // position 1 is list index 0.
                SystemMessage info = list.get(position - 1);
                if (!TextUtils.isEmpty(info.url))
                    WebActivity.showActivity(SystemMessageActivity.this, info.url, "");
            }
        });
        lvClubMsg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                CC.getSystemMessages(noCache, new SimpleListListener<SystemMessage>() {
                    @Override
                    public void onFinish(ArrayList<SystemMessage> result) {
                        lvClubMsg.onRefreshComplete();
                        // An empty or failed result keeps the current list; a non-empty one
                        // replaces it, re-enables load-more and passes the first message's
                        // lastUpdateOn to CC.setSystemMessageRead().
                        if (result != null && result.size() > 0) {
                            list.clear();
                            list.addAll(result);
                            adapter.setList(list);
                            mLoadMoreBlocked = false;
                            CC.setSystemMessageRead(list.get(0).lastUpdateOn);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        lvClubMsg.onRefreshComplete();
                        if (!TextUtils.isEmpty(msg))
                            ToastUtil.showLongToast(SystemMessageActivity.this, msg);
                    }
                });
                // Because this does not wait for the callback, even a failed first refresh makes
                // later ones skip the cache.
                noCache = true;
            }
        });
        lvClubMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loading starts only when scrolling stops on the last row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !mLoadMoreBlocked
                        && listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Needs at least one message, since the last one's remoteID marks where the next page starts;
     * the flag is set before the request so repeated idle scrolls do not send it twice.
     */
    private void startLoadMore() {
        if (list != null && list.size() > 0) {
            String remoteID = list.get(list.size() - 1).remoteID;
            mLoadMoreBlocked = true;
            CC.getSystemMessages(true, remoteID, new SimpleListListener<SystemMessage>() {
                @Override
                public void onFinish(ArrayList<SystemMessage> result) {
                    if (result != null && result.size() > 0) {
                        list.addAll(result);
                        adapter.setList(list);
                        mLoadMoreBlocked = false;
                    } else {
                        mLoadMoreBlocked = true;
                        // The toast appears once, because the flag now stops further load-more
                        // calls.
                        ToastUtil.showLongToast(SystemMessageActivity.this, "已加载完");
                    }
                }

                @Override
                public void onError(String message) {
                    // Clearing the flag on error lets the next scroll to the end try again.
                    mLoadMoreBlocked = false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a MobclickAgent event each time the screen resumes.
        MobclickAgent.onEvent(this, "xtxx");
    }
}
