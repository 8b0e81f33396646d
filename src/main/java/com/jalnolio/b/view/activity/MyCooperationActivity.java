/*
 * Lists the signed-in user's own cooperation entries in a pull-to-refresh list that pages by
 * timestamp. onResume either sends a signed-out user to login or reloads the first page. Pull-down
 * reloads from scratch, and pull-up asks for the page that follows lostTime. populateData is the
 * only path to the server: a null time replaces tempList, any other time appends to it, and then
 * the adapter gets the whole list and lostTime moves to the last row. The release icon and the
 * release text both lead to login or to ReleaseCooperationActivity, depending on whether an
 * account exists.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.b.view.adapter.MyCooperationListAdapter;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

/**
 * 我的合作
 *
 */
public class MyCooperationActivity extends BaseActivity implements View.OnClickListener{
	FrameLayout fl;
	RelativeLayout rlEmpty;
	ImageView ivRelease;
	ImageView ivBack;
	PullToRefreshListView mListView;
	MyCooperationListAdapter mMyCooperationAdapter;
	TextView tvRelease;
	int textColor, textColorMore;
	/**
	 * Rows handed to the adapter; the first page's result replaces it and each later page is
	 * appended to it.
	 */
	ArrayList<Cooperation> tempList = new ArrayList<Cooperation>();
	/**
	 * Paging cursor: the timestamp of the last loaded row. It is not reset when a first page comes
	 * back empty.
	 */
	String lostTime;
	/**
	 * Page size sent with every request, the same as CooperationActivity's.
	 */
	String limit = "15";
	
	/**
	 * Opens the screen with no extras; what it shows depends only on the current account.
	 */
	public static void start(Activity context){
		Intent starter = new Intent(context, MyCooperationActivity.class);
		context.startActivity(starter);
	}

	@Override
	protected void onResume() {
		// onResume also runs when the user comes back from login or from
		// ReleaseCooperationActivity, so the list is fetched again from the first page each time
		// the screen returns.
		super.onResume();
		Account account = AccountManager.getInstance().getAccount();
		if (null == account) {
			LoginActivity.showActivity(this, -1);
		}else{
			populateData(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cooperation);
		
		initWidget();
		initData();
		initListener();
	}

	@Override
	public void initWidget() {
		textColor = getResources().getColor(R.color.light_grey);
		textColorMore = getResources().getColor(R.color.dark_red);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivRelease = (ImageView) findViewById(R.id.iv_release);
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView.setLastUpdateTimeTag("MyCooperationActivity");
		fl = (FrameLayout) findViewById(R.id.fl);
		rlEmpty = (RelativeLayout) findViewById(R.id.list_empty);
		tvRelease = (TextView) findViewById(R.id.tv_release);
	}

	@Override
	public void initListener() {
		ivBack.setOnClickListener(this);
		ivRelease.setOnClickListener(this);
		tvRelease.setOnClickListener(this);
		// OnRefreshListener2 gives pull-down and pull-up separate callbacks, which lets them
		// choose between a fresh load and the next page.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				populateData(null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// If no page has loaded yet, lostTime is still null, so this pull-up acts as a
				// full refresh inside populateData.
				populateData(lostTime);
			}
		});
	}

	@Override
	public void initData() {
		mMyCooperationAdapter = new MyCooperationListAdapter(this);
		mListView.setAdapter(mMyCooperationAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// Both release controls share the same account check and target screen.
		case R.id.iv_release:
			{
				Account account = AccountManager.getInstance().getAccount();
				if (null == account) {
					LoginActivity.showActivity(this, -1);
				}else{
					ReleaseCooperationActivity.start(this, null);
				}
			}
			break;
		case R.id.tv_release:
			{
				Account account = AccountManager.getInstance().getAccount();
				if (null == account) {
					LoginActivity.showActivity(this, -1);
				}else{
					ReleaseCooperationActivity.start(this, null);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * time null means load the first page and replace; any other value means load the page after
	 * that cursor and append. The fixed limit goes with every call.
	 */
	private void populateData(final String time) {
		UniverseManager.getInstance().getMyCooperation(time, limit, new SimpleListener<ArrayList<Cooperation>>(){
			@Override
			public void onFinish(ArrayList<Cooperation> result) {
				// Runs first so the pull indicator stops on every result, including an empty one.
				mListView.onRefreshComplete();
				if(time == null){
					tempList = result;
					if (null == tempList || tempList.size() <1) {
						mListView.setEmptyView(rlEmpty);
						mMyCooperationAdapter.setList(null);
					}else{
						mMyCooperationAdapter.setList(tempList);
						// With 15 rows returned, lostTime becomes the timestamp of row 14 (index
						// 14). The next pull-up sends it as time.
						lostTime = tempList.get(tempList.size() - 1).timestamp;
					}
					
				}else{
					// The adapter receives the same growing list object each time, not just the
					// new page.
					tempList.addAll(result);
					if (null == tempList || tempList.size() <1) {
						mListView.setEmptyView(rlEmpty);
						mMyCooperationAdapter.setList(null);
					}else{
						mMyCooperationAdapter.setList(tempList);
						lostTime = tempList.get(tempList.size() - 1).timestamp;
					}
				}
			}
			
			@Override
			public void onError(String error) {
				mListView.onRefreshComplete();
				// An empty error message only stops the refresh, with no toast and no empty view.
				if(!TextUtils.isEmpty(error)){
					mListView.setEmptyView(rlEmpty);
					ToastUtil.showLongToast(MyCooperationActivity.this, error);
				}
			}
		});
	}
}
