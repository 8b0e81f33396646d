/*
 * Shows a foreman's comments as a list under a summary header. The opening intent carries an ID, a
 * phone and a name, and the ID is passed to UniverseManager.getComments. onCreate builds the
 * views, then initData and refreshData each send that request with the same callback shape: the
 * callback rebuilds the adapter, fills the header through showHeaderData and hides the loading
 * view. A failed request shows a toast and the error view, and tapping that view calls refreshData
 * again.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model2.CommentResult;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.ToastUtil;

public class CommentListActivity extends BaseActivity{
	
	private ImageView ivBack;
	private ListView lvComment;
	private TextView tvCommentNum;
	private View headerView;
	private TextView tvRanks;
	private RatingBar rbRatingBar;
	private TextView tvSatisfaction;
	private TextView tvQuality;
	private TextView tvService;
	private TextView tvProgress;
	private TextView tvManagement;
	private TextView tvPrice;
	private View viewLoading;
	private View viewLoadError;
	
	private String foremanID;
	private String phone;
	private CommentListAdapter mCommentListAdapter;
	
	private String name;
	// 进入Activity
	public static void showActivity(Context aty, String foremanID, String phone, String name){
		Intent it = new Intent(aty, CommentListActivity.class);
		it.putExtra("foremanID", foremanID);
		it.putExtra("phone", phone);
		it.putExtra("name", name);
		aty.startActivity(it);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		foremanID = getIntent().getStringExtra("foremanID");
		phone = getIntent().getStringExtra("phone");
		name = getIntent().getStringExtra("name");
		// Order matters here: initWidget must run first because initData, initListener and
		// refreshData all use the views it looks up.
		initWidget();
		initData();
		initListener();
		refreshData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void initWidget() {
		ivBack = (ImageView)findViewById(R.id.ivBack);
		tvCommentNum = (TextView)findViewById(R.id.tvCommentNum);
		lvComment = (ListView)findViewById(R.id.lvComment);
		viewLoading = findViewById(R.id.llLoading);
		viewLoadError = findViewById(R.id.llLoadError);
		// The loading view starts visible and the error view hidden, so the screen shows progress
		// until a callback changes them.
		viewLoading.setVisibility(View.VISIBLE);
		viewLoadError.setVisibility(View.GONE);
		//添加头布局
		headerView = getLayoutInflater().inflate(R.layout.item_comment_list_header, null);
		tvRanks = (TextView)headerView.findViewById(R.id.ranks);
		rbRatingBar = (RatingBar)headerView.findViewById(R.id.ratingBar);
		tvSatisfaction = (TextView)headerView.findViewById(R.id.satisfaction);
		tvQuality = (TextView)headerView.findViewById(R.id.quality);
		tvService = (TextView)headerView.findViewById(R.id.service);
		tvProgress = (TextView)headerView.findViewById(R.id.progress);
		tvManagement = (TextView)headerView.findViewById(R.id.management);
		tvPrice = (TextView)headerView.findViewById(R.id.price);
		// The header is added before any adapter is set on the list, which is the order ListView
		// accepts; it then scrolls with the comments.
		lvComment.addHeaderView(headerView);
	}
	
	@Override
	public void initData() {
		UniverseManager.getInstance().getComments(foremanID, new SimpleListener<CommentResult>() {

			@Override
			public void onFinish(CommentResult commentResult) {
				// A new adapter replaces the previous one on each success, so a later response
				// drops whatever an earlier one showed.
				mCommentListAdapter = new CommentListAdapter(CommentListActivity.this);
				lvComment.setAdapter(mCommentListAdapter);
				mCommentListAdapter.setList(commentResult.comments);
				//显示头布局数据
				showHeaderData(commentResult);
				viewLoading.setVisibility(View.GONE);
			}

			@Override
			public void onError(String message) {
				ToastUtil.showLongToast(getApplicationContext(), message);
				viewLoading.setVisibility(View.GONE);
				viewLoadError.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * 显示头布局数据
	 * @param commentResult
	 */
	private void showHeaderData(CommentResult commentResult){
		// The count is turned into a string first, because passing an int to setText is read as a
		// string resource ID.
		tvCommentNum.setText(String.valueOf(commentResult.commentCount));
		
		// Any fractional ranks is shown as its ceiling minus a half, and a whole number as itself:
		// "4.3" and "4.8" both give a ceiling of 5.0, which exceeds the value, so the stars show
		// 4.5; "4.0" gives 4.0, which is not greater, so the else branch keeps 4.0.
		// Double.parseDouble throws if ranks is null or not numeric.
		float mRatings=(float) Math.ceil(Double.parseDouble(commentResult.ranks));//将ranks向上取整
		if(mRatings>Double.parseDouble(commentResult.ranks)){ //若取整后大于原有ranks则-0.5
			mRatings=(float) Math.ceil(Double.parseDouble(commentResult.ranks))-0.5f;
		}else{
			mRatings=(float) Double.parseDouble(commentResult.ranks);
		}
		// The text keeps the raw ranks string while the bar gets the adjusted value.
		tvRanks.setText(commentResult.ranks);
		rbRatingBar.setRating(mRatings);
		tvSatisfaction.setText(commentResult.satisfaction);
		tvQuality.setText(commentResult.quality);
		tvService.setText(commentResult.service);
		tvProgress.setText(commentResult.progress);
		tvManagement.setText(commentResult.management);
		tvPrice.setText(commentResult.price);
	} 

	@Override
	public void initListener() {
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		viewLoadError.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				refreshData();
			}
		});
	}
	
	/**
	 * 刷新数据
	 */
	private void refreshData(){
		// Both status views are reset before the request so that a retry from the error view shows
		// progress again.
		viewLoading.setVisibility(View.VISIBLE);
		viewLoadError.setVisibility(View.GONE);
		UniverseManager.getInstance().getComments(foremanID, new SimpleListener<CommentResult>() {

			@Override
			public void onFinish(CommentResult commentResult) {
				//设置数据适配器
				mCommentListAdapter = new CommentListAdapter(CommentListActivity.this);
				lvComment.setAdapter(mCommentListAdapter);
				mCommentListAdapter.setList(commentResult.comments);
				//显示头布局数据
				showHeaderData(commentResult);
				viewLoading.setVisibility(View.GONE);
			}

			@Override
			public void onError(String message) {
				ToastUtil.showLongToast(getApplicationContext(), message);
				viewLoading.setVisibility(View.GONE);
				viewLoadError.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public class CommentListAdapter extends NiftyListAdapter<CommentResult.Comment> {


		public CommentListAdapter(Activity context) {
			super(context);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null) {
				convertView	= getInflater().inflate(R.layout.item_comment_list, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// position counts only comment rows, because ListView shifts it past the header, so
			// index 0 is the first comment.
			final CommentResult.Comment mComments = getList().get(position);
			holder.nickname.setText(mComments.nickname);
			holder.add_time.setText(mComments.time);
			holder.content.setText(mComments.content);
			return convertView;
		}
			
		class ViewHolder {
			View root;
			
			TextView nickname, add_time,content;
			
			public ViewHolder(View root) {
				super();
				this.nickname = (TextView)root.findViewById(R.id.nickname);
				this.add_time = (TextView)root.findViewById(R.id.add_time);
				this.content = (TextView)root.findViewById(R.id.content);
				this.root = root;
			}
		}
	}
	
}
