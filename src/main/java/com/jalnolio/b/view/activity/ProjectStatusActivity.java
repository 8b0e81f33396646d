/*
 * Shows one project's posts in a pull-to-refresh list whose header carries the caption passed in
 * by the launcher. The project ID and caption arrive as intent extras and are reused when opening
 * PublishProjectStatusActivity. A pull fetches the first page through CC.getConstructions and
 * replaces the rows. Scrolling to the last row while idle appends the next page, keyed on the last
 * post's remoteID. The shared mLoadMoreBlocked flag stops overlapping or pointless page requests,
 * and a connectivity receiver shows or hides the network error banner.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.Post;
import com.jalnolio.b.receiver.NetworkStatusChangeReceiver;
import com.jalnolio.b.view.adapter.ConstructionDetailAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Setup must run in onCreate's order, because each step relies on views or fields made by the one
 * before it.
 */
public class ProjectStatusActivity extends BaseActivity {
    private static final String TAG = "ConstructionDetailActivity";

    private NetworkStatusChangeReceiver networkStatusChangeReceiver;

    private LinearLayout rlNetworkError;
    private ImageView btnBack;
    private Button btnAdd;
    private PullToRefreshListView lvConstructionDetail;
    private TextView tvWorkerTitle;

    private ConstructionDetailAdapter adapter;
    private ArrayList<Post> list;
    private String projectID;

    private View headView;
    /**
     * True while a page request is running, or after a page comes back empty. Only a non-empty
     * pull-to-refresh result or a failed page request sets it false again.
     */
    private boolean mLoadMoreBlocked = false;
    /**
     * Holds false only for the first refresh. It is set true as soon as that request is sent, so
     * every later refresh passes true.
     */
    private boolean noCache = false;
    private ListView listView;
    private String text;

    /**
     * The extra keys "PROJECT_ID" and "text" must match the keys read back in initContent.
     */
    public static void showActivity(Context aty,  String projectID, String text) {
        Intent it = new Intent(aty, ProjectStatusActivity.class);
        it.putExtra("PROJECT_ID", projectID);
        it.putExtra("text",text);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_construction_detail);
        initWidget();
        initContent();
        initData();
        initListener();
        // Runs after initListener so the refresh it starts reaches the refresh listener, which
        // gives the initial load.
        lvConstructionDetail.setRefreshing();
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only created in registerReceiver, so this check avoids unregistering one
        // that was never registered.
        if (networkStatusChangeReceiver != null) {
            unregisterReceiver(networkStatusChangeReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request and result code pair triggers a reload. Any other result is ignored.
        if (requestCode == 9000 && resultCode == 9001) {
            lvConstructionDetail.setRefreshing();
            // Swaps in a new empty list. The refresh callback later fills that list and hands it
            // to the adapter.
            initData();
        }
    }

    @Override
    public void initWidget() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        rlNetworkError = (LinearLayout) findViewById(R.id.rlNetworkError);
        lvConstructionDetail = (PullToRefreshListView) findViewById(R.id.lvConstructionDetail);
        lvConstructionDetail.setLastUpdateTimeTag("ProjectStatusActivity");
        listView = lvConstructionDetail.getRefreshableView();
        headView = LayoutInflater.from(this).inflate(R.layout.view_construction_detail_header, null);
        tvWorkerTitle= (TextView)headView.findViewById(R.id.tvWorkerTitle);
        // The header is added here, before initContent calls setAdapter, because older ListView
        // versions reject headers added after an adapter is set.
        lvConstructionDetail.getRefreshableView().addHeaderView(headView);
        lvConstructionDetail.setLastUpdateTimeTag(TAG);
    }

    private void initContent() {
        projectID = getIntent().getStringExtra("PROJECT_ID");
        text=getIntent().getStringExtra("text");
        adapter = new ConstructionDetailAdapter(this);
        lvConstructionDetail.setAdapter(adapter);
        // Sets the header caption from the launcher's extra.
        tvWorkerTitle.setText(text);
    }

    @Override
    public void initData() {
        list = new ArrayList<Post>();
    }

    private void registerReceiver() {
        //注册广播监听网络连接状态
        IntentFilter mIntentFilterNetworkStatus = new IntentFilter();
        mIntentFilterNetworkStatus.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStatusChangeReceiver = new NetworkStatusChangeReceiver(new NetworkStatusChangeReceiver.NetworkStatusListener() {

            @Override
            public void onNetworkAvailable() {
                ProjectStatusActivity.this.rlNetworkError.setVisibility(View.GONE);
            }

            @Override
            public void onNetworkUnavailable() {
                ProjectStatusActivity.this.rlNetworkError.setVisibility(View.VISIBLE);
            }
        });
        // The receiver reports the current state and later changes through the listener, which
        // only toggles the banner.
        registerReceiver(networkStatusChangeReceiver, mIntentFilterNetworkStatus);
    }

    @Override
    public void initListener() {
        rlNetworkError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the error banner opens the system wireless settings.
                AndroidUtil.startActivitySettingWireless(ProjectStatusActivity.this);
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublishProjectStatusActivity.showActivity(ProjectStatusActivity.this, projectID, text);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvConstructionDetail.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                CC.getConstructions(noCache, projectID, new SimpleListListener<Post>() {
                    @Override
                    public void onFinish(ArrayList<Post> t) {
                        // A null or empty result leaves the rows already shown untouched. The
                        // spinner is closed below in every case.
                        if (t != null && t.size() > 0) {
                            list.clear();
                            list.addAll(t);
                            adapter.setList(list);
                            // A fresh first page lifts any earlier end-of-list block, so paging
                            // can start again.
                            mLoadMoreBlocked = false;
                        }

                        lvConstructionDetail.onRefreshComplete();
                    }

                    @Override
                    public void onError(String message) {
                        lvConstructionDetail.onRefreshComplete();
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(ProjectStatusActivity.this, message);
                        }
                    }
                });
                // Runs right after the request is sent, not when it finishes, so even a failed
                // first load makes later refreshes pass true.
                noCache = true;
            }
        });
        lvConstructionDetail.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The count includes the header row. With 20 posts the count is 21, so loading
                // starts when position 20 is the last one visible. With no posts, position 0 (the
                // header) matches, but startLoadMore does nothing.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mLoadMoreBlocked &&
                        listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void startLoadMore() {
        // Without a loaded post there is no remoteID to page from, so nothing is requested.
        if (list != null && list.size() > 0) {
            // Set before the request so further idle scroll events cannot start a second load.
            mLoadMoreBlocked = true;
            // The last post's remoteID tells CC where the next page starts, and true is always
            // passed as the first argument.
            CC.getConstructions(true, projectID, list.get(list.size() - 1).remoteID, new SimpleListListener<Post>() {
                @Override
                public void onFinish(ArrayList<Post> t) {
                    if (t != null && t.size() > 0) {
                        list.addAll(t);
                        adapter.setList(list);
                        mLoadMoreBlocked = false;
                    } else {
                        // An empty page means the end of the list. The block stays in place until
                        // a refresh returns posts.
                        mLoadMoreBlocked = true;
                        ToastUtil.showLongToast(ProjectStatusActivity.this, "已加载完");
                    }
                }

                @Override
                public void onError(String message) {
                    // A failed page clears the block so the next idle scroll at the bottom
                    // retries.
                    mLoadMoreBlocked = false;
                }
            });
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Logs a Umeng analytics event each time the screen comes to the foreground.
        MobclickAgent.onEvent(this,"cksgxc");
    }
}
