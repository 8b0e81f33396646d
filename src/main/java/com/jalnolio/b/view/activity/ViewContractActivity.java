/*
 * Shows the contract rows for one project in a pull-to-refresh list. showActivity puts the project
 * id under "project_id". onCreate looks up the widgets, then initData reads that id and makes the
 * first request, and every later pull repeats populateData with the same id. Both callbacks end
 * the refresh animation, and a successful result replaces the adapter's list.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.view.adapter.ViewContractAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewContractActivity extends BaseActivity {
  private ImageView mGoBack;
  private PullToRefreshListView mListView;
  private ViewContractAdapter mAdapter;
  private View footer;
  private String projectId;
  
  /**
   * The extra key here must match the one initData reads back.
   */
  public static void showActivity(Context aty, String projectId) {
    Intent it = new Intent(aty, ViewContractActivity.class);
    it.putExtra("project_id", projectId);
    aty.startActivity(it);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_contract);
    initWidget();
    initData();
    initListener();
  }

  @Override
  public void initData() {
    mAdapter = new ViewContractAdapter(this);
    mListView.setAdapter(mAdapter);

    // This is read after the adapter is attached, so the list can take results as soon as they
    // arrive. A missing extra leaves projectId null, and it is passed on unchanged.
    projectId = getIntent().getStringExtra("project_id");

    populateData();
  }

  private void populateData() {
    // The same listener shape serves both the first load from initData and every pull-to-refresh.
    CC.getContract(projectId, new SimpleListListener<HashMap<String, String>>() {
     
      @Override
      public void onFinish(ArrayList<HashMap<String, String>> list) {
        // The pull indicator is stopped before the list is replaced, so it never keeps spinning
        // after a load finishes.
        mListView.onRefreshComplete();
        mAdapter.setList(list);
      }
      
      @Override
      public void onError(String message) {
        mListView.onRefreshComplete();
        // A null or empty message shows no toast, but the refresh still ends on the line above.
        if (!TextUtils.isEmpty(message)) {
          ToastUtil.showLongToast(ViewContractActivity.this, message);
        }
      }
    });
  }

  @Override
  public void initWidget() {
    mListView = (PullToRefreshListView) findViewById(R.id.list);
    footer = LayoutInflater.from(this).inflate(R.layout.view_white_footer, null);
    // The footer goes on the inner ListView from getRefreshableView, not on the pull-to-refresh
    // wrapper.
    mListView.getRefreshableView().addFooterView(footer);
    mListView.setLastUpdateTimeTag("ViewContractActivity");
    mGoBack = (ImageView) findViewById(R.id.tv_goback);
  }

  @Override
  public void initListener() {
    mGoBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        populateData();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onEvent(this, "ckht");
  }
}
