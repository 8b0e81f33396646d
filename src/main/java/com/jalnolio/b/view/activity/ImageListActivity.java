/*
 * Shows one news item's pictures in a pull-to-refresh list under a header holding the item's title
 * and time. showActivity passes the item id and type. onCreate wires the views, adapter and
 * listeners, then starts a refresh. Each refresh calls CC.getNewInfo. On success it fills the
 * header and replaces the adapter's picture list; on failure it shows the error message as a
 * toast.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.NewDetail;
import com.jalnolio.b.view.adapter.ImageListAdapter;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

public class ImageListActivity extends BaseActivity {

    private PullToRefreshListView lvList;
    private ImageView ivBack;

    private View header;
    
    private ImageListAdapter imageListAdapter;
    private String id;
    private int type;

    private TextView tvTitle;
    private TextView tvTime;

    public static void showActivity(Context aty, String id, int type) {
        Intent it = new Intent(aty, ImageListActivity.class);
        it.putExtra("id", id);
        it.putExtra("type", type);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);

        initWidget();
        initData();
        initListener();

        // This must follow initListener, because starting the refresh state runs the refresh
        // listener, which performs the first load.
        lvList.setRefreshing();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        // The header is inflated without a parent and attached in initWidget. initWidget runs
        // before initData sets the adapter, and older ListView versions require headers to be
        // added before the adapter.
        header = getLayoutInflater().inflate(R.layout.view_image_list_header, null);
        tvTitle = (TextView) header.findViewById(R.id.tvTitle);
        tvTime = (TextView) header.findViewById(R.id.tvTime);
        lvList.getRefreshableView().addHeaderView(header);
    }

    @Override
    public void initData() {
        id = getIntent().getStringExtra("id");
        // A missing "type" extra falls back to -1 and is passed to the request unchanged.
        type = getIntent().getIntExtra("type", -1);
        imageListAdapter = new ImageListAdapter(ImageListActivity.this);
        lvList.setAdapter(imageListAdapter);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Every pull refetches the whole item, and the new pictures replace the adapter's
                // list rather than being appended.
                CC.getNewInfo(id, type, new SimpleListener<NewDetail>() {
                    @Override
                    public void onFinish(NewDetail newDetail) {
                        // The refresh is completed in both callbacks, so the spinner stops whether
                        // the request succeeds or fails.
                        lvList.onRefreshComplete();
                        tvTitle.setText(newDetail.title);
                        tvTime.setText(newDetail.time);
                        imageListAdapter.setList(newDetail.pics);
                    }

                    @Override
                    public void onError(String message) {
                        lvList.onRefreshComplete();
                        ToastUtil.showLongToast(ImageListActivity.this, message);
                    }
                });
            }
        });
    }
}
