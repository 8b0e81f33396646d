/*
 * Shows news items in a pull-to-refresh list backed by the activity's own list, which is handed to
 * NewsAdapter after each change. setRefreshing at the end of onCreate starts the first pull-down,
 * so the screen loads without any user action. Pull-down calls CC.getNews with an empty time and
 * replaces the list. Pull-up passes the last item's timestamp and appends the items that come
 * back. Each callback ends the refresh indicator first, then drops the reply if the activity is
 * finishing.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.BNew;
import com.jalnolio.b.view.adapter.NewsAdapter;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

/**
 * 装修资讯：下拉取最新一页，上拉以最后一条的时间取更早的
 */
public class NewsActivity extends BaseActivity {
    /** news_type 0：全部类型 */
    private static final int TYPE_ALL = 0;

    private ImageView ivBack;
    private PullToRefreshListView lvList;

    private ArrayList<BNew> list;

    private NewsAdapter adapter;

    public static void showActivity(Activity aty) {
        Intent it = new Intent(aty, NewsActivity.class);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initWidget();
        initData();
        initListener();
        // Must come after initListener, so the refresh listener that this call starts is already
        // in place.
        lvList.setRefreshing();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
    }

    @Override
    public void initData() {
        // Both load paths edit this one list and pass it to adapter.setList afterwards.
        list = new ArrayList<BNew>();
        adapter = new NewsAdapter(this);
        lvList.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                CC.getNews("", TYPE_ALL, new SimpleListener<ArrayList<BNew>>() {
                    @Override
                    public void onFinish(ArrayList<BNew> news) {
                        lvList.onRefreshComplete();
                        if (isFinishing()) return;
                        list.clear();
                        // A null reply still clears the list, leaving it empty instead of keeping
                        // the old items.
                        if (news != null) {
                            list.addAll(news);
                        }
                        adapter.setList(list);
                    }

                    @Override
                    public void onError(String message) {
                        lvList.onRefreshComplete();
                        if (isFinishing()) return;
                        ToastUtil.showLongToast(NewsActivity.this, message);
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With an empty list, pull-up sends an empty time, the same request as pull-down,
                // and its result is appended to the empty list.
                String lastTime = list.size() > 0 ? list.get(list.size() - 1).timestamp : "";
                CC.getNews(lastTime, TYPE_ALL, new SimpleListener<ArrayList<BNew>>() {
                    @Override
                    public void onFinish(ArrayList<BNew> news) {
                        lvList.onLoadMoreComplete();
                        if (isFinishing()) return;
                        if (news != null && news.size() > 0) {
                            list.addAll(news);
                            adapter.setList(list);
                        } else {
                            ToastUtil.showLongToast(NewsActivity.this, getString(R.string.news_no_more));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        lvList.onLoadMoreComplete();
                        if (isFinishing()) return;
                        ToastUtil.showLongToast(NewsActivity.this, message);
                    }
                });
            }
        });
    }
}
