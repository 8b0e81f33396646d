/*
 * Shows the signed-in user's recruit posts and job posts in two pull-to-refresh lists, one visible
 * at a time according to select (RECRUIT 0, JOB 1), which is read from the launching intent.
 * initTitle highlights the chosen tab label and switches which list is visible. populateData loads
 * only the list that select names: it replaces that list on a null time, otherwise appends, and
 * keeps the publishOn of the first and last rows. The release icon opens or closes a
 * ReleaseFragment in fl_release, tracked by mOptionOpen; the fragment is also removed on resume
 * and when the tab changes.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.b.view.adapter.MyJobListAdapter;
import com.jalnolio.b.view.adapter.MyRecruitListAdapter;
import com.jalnolio.b.view.fragment.ReleaseFragment;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

/**
 * 我的招工求职
 *
 */
public class MyRecruitJobActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Current tab, either RECRUIT or JOB. It decides both what initTitle highlights and which
	 * request populateData sends.
	 */
	int select;
	private static final int RECRUIT = 0;
	private static final int JOB = 1;
	ImageView ivBack;
	TextView tvRecruit, tvJob;
	TextView tvRelease, tvRelease2;
	PullToRefreshListView mRecruitListView;
	PullToRefreshListView mJobListView;
	MyRecruitListAdapter mMyRecruitAdapter;
	MyJobListAdapter mMyJobAdapter;
	FrameLayout flRelease;
	ImageView ivRelease;
	ReleaseFragment rf;
	/**
	 * True only while rf is attached, so remove is never called on a fragment that was not added.
	 */
	boolean mOptionOpen = false;
	int textColor, textColorMore;
	ArrayList<Recruit> tempListRecruit = new ArrayList<Recruit>();
	ArrayList<Job> tempListJob = new ArrayList<Job>();
	/**
	 * lostTime* is the pull-up cursor for each list; firstTime* is only assigned in the shown
	 * code.
	 */
	String firstTimeRecruit, lostTimeRecruit;
	String firstTimeJob, lostTimeJob;
	
	/**
	 * select should be RECRUIT or JOB; it is sent as the "select" extra that onCreate reads.
	 */
	public static void start(Activity context, int select){
		Intent starter = new Intent(context, MyRecruitJobActivity.class);
		starter.putExtra("select", select);
		context.startActivity(starter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Account account = AccountManager.getInstance().getAccount();
		if (null == account) {
			LoginActivity.showActivity(this, -1);
		}else{
			// Closes the release options before reloading, so the screen returns without the
			// fragment open.
			if (mOptionOpen) {
				getSupportFragmentManager().beginTransaction().remove(rf).commit();
				mOptionOpen = false;
			}
			populateData(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recruit_job);
		
		// -1 means the extra was missing, and the activity then finishes.
		select = getIntent().getIntExtra("select", -1);
		if(-1 == select){
			finish();
		}
		initWidget();
		initData();
		initListener();
	}

	@Override
	public void initWidget() {
		textColor = getResources().getColor(R.color.light_grey);
		textColorMore = getResources().getColor(R.color.dark_red);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvRecruit = (TextView) findViewById(R.id.tv_recruit);
		tvJob = (TextView) findViewById(R.id.tv_job);
		ivRelease = (ImageView) findViewById(R.id.iv_release);
		tvRelease = (TextView) findViewById(R.id.tv_release);
		tvRelease2 = (TextView) findViewById(R.id.tv_release2);
		mRecruitListView = (PullToRefreshListView) findViewById(R.id.list_recruit);
		mRecruitListView.setLastUpdateTimeTag("MyRecruitJobActivity");
		mJobListView = (PullToRefreshListView) findViewById(R.id.list_job);
		mJobListView.setLastUpdateTimeTag("MyRecruitJobActivity");
		flRelease = (FrameLayout) findViewById(R.id.fl_release);
		initTitle();
	}

	@Override
	public void initListener() {
		ivBack.setOnClickListener(this);
		tvRecruit.setOnClickListener(this);
		tvJob.setOnClickListener(this);
		ivRelease.setOnClickListener(this);
		tvRelease.setOnClickListener(this);
		tvRelease2.setOnClickListener(this);
		// Both lists' listeners call populateData, which picks the request by select rather than
		// by which list was pulled. Only the selected list is visible, so the two agree.
		mRecruitListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				populateData(null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A null lostTimeRecruit (nothing loaded yet) turns this pull-up into a first-page
				// load.
				populateData(lostTimeRecruit);
			}
		});
		mJobListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				populateData(null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				populateData(lostTimeJob);
			}
		});
	}

	@Override
	public void initData() {
		mMyRecruitAdapter = new MyRecruitListAdapter(this);
		mMyJobAdapter = new MyJobListAdapter(this);
		mRecruitListView.setAdapter(mMyRecruitAdapter);
		mJobListView.setAdapter(mMyJobAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_recruit:
			if(mOptionOpen){
				getSupportFragmentManager().beginTransaction().remove(rf).commit();
				mOptionOpen = false;
			}
			select = RECRUIT;
			initTitle();
			// A fresh load runs when CC.allowQuery(0) returns true. Separately, a tab with no
			// cached rows is also loaded, so a tab that has never been shown still fills.
			if(CC.allowQuery(0)){
				populateData(null);
			}
			if (null == tempListRecruit || tempListRecruit.size() <1) {
				populateData(null);
			}
			break;
		case R.id.tv_job:
			if(mOptionOpen){
				getSupportFragmentManager().beginTransaction().remove(rf).commit();
				mOptionOpen = false;
			}
			select = JOB;
			initTitle();
			if(CC.allowQuery(1)){
				populateData(null);
			}
			if (null == tempListJob || tempListJob.size() <1) {
				populateData(null);
			}
			break;
		// Toggle: a second tap removes the fragment, and each open creates a new ReleaseFragment.
		case R.id.iv_release:
			if(mOptionOpen){
				getSupportFragmentManager().beginTransaction().remove(rf).commit();
				mOptionOpen = false;
			}else{
				rf = ReleaseFragment.newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.fl_release ,rf).commit();
				mOptionOpen = true;
			}
			break;
		case R.id.tv_release:
			// RECRUIT or JOB is passed as the last argument, so the release screen knows which
			// kind to create.
			ReleaseRecruitJobActivity.start(this, null, null, RECRUIT);
			break;
		case R.id.tv_release2:
			ReleaseRecruitJobActivity.start(this, null, null, JOB);
			break;
		default:
			break;
		}
	}
	
	// 招工/求职
	private void initTitle(){
		// Both labels are reset first, so only the selected one ends up dark red with a tab
		// background.
		tvRecruit.setTextColor(getResources().getColor(R.color.white));
		tvRecruit.setBackgroundResource(R.color.transparent);
		tvJob.setTextColor(getResources().getColor(R.color.white));
		tvJob.setBackgroundResource(R.color.transparent);
		// A select outside 0 and 1 leaves both lists' visibility as the layout set it.
		if(RECRUIT == select){
			tvRecruit.setTextColor(getResources().getColor(R.color.dark_red));
			tvRecruit.setBackgroundResource(R.drawable.title_selected_left);
			mRecruitListView.setVisibility(View.VISIBLE);
			mJobListView.setVisibility(View.GONE);
		}
		if(JOB == select){
			tvJob.setTextColor(getResources().getColor(R.color.dark_red));
			tvJob.setBackgroundResource(R.drawable.title_selected_right);
			mJobListView.setVisibility(View.VISIBLE);
			mRecruitListView.setVisibility(View.GONE);
		}
		
		tvRecruit.setTextSize(15);
		tvJob.setTextSize(15);
		dip2px(getBaseContext(), 20);
		// Padding is 5dp converted to pixels; at density 2.0 that is 10px on every side.
		int tb = dip2px(getBaseContext(), 5);
		tvRecruit.setPadding(tb, tb, tb, tb);
		tvJob.setPadding(tb, tb, tb, tb);
	}
	/**
	 * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. For
	 * example, 5dp at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	private void populateData(final String time) {
		// Only the current tab's list is requested; the other list keeps its rows and cursors.
		if(select == RECRUIT){
			UniverseManager.getInstance().getMyRecruits(time, new SimpleListener<ArrayList<Recruit>>(){
				@Override
				public void onFinish(ArrayList<Recruit> result) {
					mRecruitListView.onRefreshComplete();
					// A null time starts over: the result replaces the cached list, and the
					// cursors are taken again from its ends.
					if(time == null){
						tempListRecruit = result;
						if (null == tempListRecruit || tempListRecruit.size() <1) {
							mRecruitListView.setEmptyView(findViewById(R.id.list_recruit_empty));
							mMyRecruitAdapter.setList(null);
						}else{
							mMyRecruitAdapter.setList(tempListRecruit);
							firstTimeRecruit = tempListRecruit.get(0).publishOn;
							// Index 0 and the last index give the first and last publishOn. With
							// 10 rows, lostTimeRecruit comes from index 9.
							lostTimeRecruit = tempListRecruit.get(tempListRecruit.size() - 1).publishOn;
						}
						
					}else{
						// Later pages extend the same list, and the adapter is given the whole
						// list again.
						tempListRecruit.addAll(result);
						if (null == tempListRecruit || tempListRecruit.size() <1) {
							mRecruitListView.setEmptyView(findViewById(R.id.list_recruit_empty));
							mMyRecruitAdapter.setList(null);
						}else{
							mMyRecruitAdapter.setList(tempListRecruit);
							firstTimeRecruit = tempListRecruit.get(0).publishOn;
							lostTimeRecruit = tempListRecruit.get(tempListRecruit.size() - 1).publishOn;
						}
					}
				}
				
				@Override
				public void onError(String error) {
					mRecruitListView.onRefreshComplete();
					// An empty error string only stops the refresh, with no toast and no empty
					// view.
					if(!TextUtils.isEmpty(error)){
						mRecruitListView.setEmptyView(findViewById(R.id.list_recruit_empty));
						ToastUtil.showLongToast(MyRecruitJobActivity.this, error);
					}
				}
			});
		}else{
			// The job branch mirrors the recruit branch but uses the job list, adapter, empty view
			// and cursors.
			UniverseManager.getInstance().getMyJobs(time, new SimpleListener<ArrayList<Job>>(){
				@Override
				public void onFinish(ArrayList<Job> result) {
					mJobListView.onRefreshComplete();
					if(time == null){
						tempListJob = result;
						if (null == tempListJob || tempListJob.size() <1) {
							mJobListView.setEmptyView(findViewById(R.id.list_job_empty));
							mMyJobAdapter.setList(null);
						}else{
							mMyJobAdapter.setList(tempListJob);
							firstTimeJob = tempListJob.get(0).publishOn;
							lostTimeJob = tempListJob.get(tempListJob.size() - 1).publishOn;
						}
						
					}else{
						tempListJob.addAll(result);
						if (null == tempListJob || tempListJob.size() <1) {
							mJobListView.setEmptyView(findViewById(R.id.list_job_empty));
							mMyJobAdapter.setList(null);
						}else{
							mMyJobAdapter.setList(tempListJob);
							firstTimeJob = tempListJob.get(0).publishOn;
							lostTimeJob = tempListJob.get(tempListJob.size() - 1).publishOn;
						}
					}
				}
				
				@Override
				public void onError(String error) {
					mJobListView.onRefreshComplete();
					if(!TextUtils.isEmpty(error)){
						mJobListView.setEmptyView(findViewById(R.id.list_job_empty));
						ToastUtil.showLongToast(MyRecruitJobActivity.this, error);
					}
				}
			});
		}
	}
}
