/*
 * Shows one foreman's profile page: the id passed to start() is fetched through UniverseManager,
 * the result fills a scrolling header, and one ListView switches between four adapters (detail,
 * completed cases, live site, in-construction) picked by tabs. The tab bar exists twice, once as a
 * list header and once as the pinned llTabHeader that the scroll listener shows once the in-list
 * copy scrolls off. Each tab's scroll position is saved and restored on switching. Footers either
 * show a no-data message or pad short lists so the tabs can reach the top. onCreate's order is
 * required, since showTab reads foremanDetail and only runs once the fetch succeeds.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.NetworkActivity;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;

public class ForemanDetailActivity extends NetworkActivity {
	static boolean working = false;
	private ImageView ivBack,ivShare;
	private TextView tvTitle;
	private ListView lvList;
	private View topHeader;
	private ImageView ivHeader, ivVIcon;
	private TextView tvTimes, tvYears;
	private RatingBar ratingBar;
	private LinearLayout llCase;
	private TextView tvBuildingCase, tvCompleteCase;
	private TextView tvComprehensive, tvNoComprehensive;
	private TextView tvServiceScore, tvServiceQuality;
	private TextView tvQuoteScore, tvQuoteQuality;
	private TextView tvImpression, tvImpression1, tvImpression2, tvImpression3;
	private LinearLayout llEvaluate;
	private TextView tvEvaluate;
	private View tabHeader;
	private TextView tvDetail, tvComplete, tvLocale, tvBuilding;
	private TextView tvTabDetail, tvTabComplete, tvTabLocale, tvTabBuilding;
	private ImageView ivFullTime;
	private View footer;
	private TextView tvNoData;
	private LinearLayout llContainer;
	private View increaseFooter;
	private LinearLayout llIncrease;
	private ForemanDetailAdapter detailAdapter;
	private ForemanCompleteAdapter completeAdapter;
	private ForemanLocaleAdapter localeAdapter;
	private ForemanBuildingAdapter buildingAdapter;
	private LinearLayout llTabHeader;
	private String foremanId;
	/**
	 * Saved child offset per tab, indexed by tab number 0 to 3 and filled by recordListView for
	 * restoreListView.
	 */
	private int[] scrollY = new int[4];
	/**
	 * Saved first visible adapter position per tab, same indexing as scrollY; index 1 is the
	 * in-list tab header because the two header views take positions 0 and 1.
	 */
	private int[] position = new int[4];
	/**
	 * Starts at -1 so the first showTab(0) is never skipped by the tab != lastTab check.
	 */
	private int lastTab = -1;
	/**
	 * True while the pinned tab bar is shown, set by the scroll listener and read by showTab and
	 * restoreListView to pick how positions are saved and restored.
	 */
	private boolean isTop = false;
	private ForemanDetail foremanDetail;

	/**
	 * Carries the id as the "foremanId" extra, which initData reads back; a missing extra leaves
	 * foremanId null for the fetch.
	 */
	public static void start(Context context,String foremanId){
		Intent intent = new Intent(context,ForemanDetailActivity.class);
		intent.putExtra("foremanId",foremanId);
		context.startActivity(intent);
	}

	/**
	 * Views are bound before adapters and listeners are set, and the fetch starts last so its
	 * callback finds every view and adapter in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b_activity_foreman_detail);
		initWidget();
		initData();
		initListener();
		refreshData();
	}

	@Override
	public void initWidget(){
		ivBack = (ImageView) findViewById(R.id.ivBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivShare = (ImageView) findViewById(R.id.ivShare);
		lvList = (ListView) findViewById(R.id.lvList);
		llTabHeader = (LinearLayout) findViewById(R.id.llTabHeader);
		tvDetail = (TextView) findViewById(R.id.tvDetail);
		tvComplete = (TextView) findViewById(R.id.tvComplete);
		tvLocale = (TextView) findViewById(R.id.tvLocale);
		tvBuilding = (TextView) findViewById(R.id.tvBuilding);

		// Headers and footers are inflated with a null parent, so their layout params come from
		// ListView when added; addFooter and increaseFooter replace the inner container params to
		// set heights.
		topHeader = getLayoutInflater().inflate(R.layout.b_view_foreman_top_header,null);
		ivFullTime = (ImageView) topHeader.findViewById(R.id.ivFullTime);
		ivHeader = (ImageView) topHeader.findViewById(R.id.ivHeader);
		ivVIcon = (ImageView) topHeader.findViewById(R.id.ivVIcon);
		tvTimes = (TextView) topHeader.findViewById(R.id.tvTimes);
		tvYears = (TextView) topHeader.findViewById(R.id.tvYears);
		ratingBar = (RatingBar) topHeader.findViewById(R.id.ratingBar);
		llCase = (LinearLayout) topHeader.findViewById(R.id.llCase);
		tvBuildingCase = (TextView) topHeader.findViewById(R.id.tvBuildingCase);
		tvCompleteCase = (TextView) topHeader.findViewById(R.id.tvCompleteCase);
		tvComprehensive = (TextView) topHeader.findViewById(R.id.tvComprehensive);
		tvNoComprehensive = (TextView) topHeader.findViewById(R.id.tvNoComprehensive);
		tvServiceScore = (TextView) topHeader.findViewById(R.id.tvServiceScore);
		tvServiceQuality = (TextView) topHeader.findViewById(R.id.tvServiceQuality);
		tvQuoteScore = (TextView) topHeader.findViewById(R.id.tvQuoteScore);
		tvQuoteQuality = (TextView) topHeader.findViewById(R.id.tvQuoteQuality);
		tvImpression = (TextView) topHeader.findViewById(R.id.tvImpression);
		tvImpression1 = (TextView) topHeader.findViewById(R.id.tvImpression1);
		tvImpression2 = (TextView) topHeader.findViewById(R.id.tvImpression2);
		tvImpression3 = (TextView) topHeader.findViewById(R.id.tvImpression3);
		llEvaluate = (LinearLayout) topHeader.findViewById(R.id.llEvaluate);
		tvEvaluate = (TextView) topHeader.findViewById(R.id.tvComment);

		tabHeader = getLayoutInflater().inflate(R.layout.b_view_foreman_tab_header,null);
		tvTabDetail = (TextView) tabHeader.findViewById(R.id.tvDetail);
		tvTabComplete = (TextView) tabHeader.findViewById(R.id.tvComplete);
		tvTabLocale = (TextView) tabHeader.findViewById(R.id.tvLocale);
		tvTabBuilding = (TextView) tabHeader.findViewById(R.id.tvBuilding);

		footer = getLayoutInflater().inflate(R.layout.b_view_foreman_no_data_footer, null);
		tvNoData = (TextView) footer.findViewById(R.id.tvNoData);
		llContainer = (LinearLayout) footer.findViewById(R.id.llContainer);

		increaseFooter = getLayoutInflater().inflate(R.layout.b_view_foreman_increase_footer, null);
		llIncrease = (LinearLayout) increaseFooter.findViewById(R.id.llIncrease);

		// Both headers are added before initData calls setAdapter, and the pinned copy starts
		// hidden until the list scrolls.
		lvList.addHeaderView(topHeader);
		lvList.addHeaderView(tabHeader);
		llTabHeader.setVisibility(View.GONE);
	}

	@Override
	public void initData(){
		foremanId = getIntent().getStringExtra("foremanId");
		detailAdapter = new ForemanDetailAdapter(this);
		completeAdapter = new ForemanCompleteAdapter(this);
		localeAdapter = new ForemanLocaleAdapter(this);
		buildingAdapter = new ForemanBuildingAdapter(this);
		// Only the detail adapter is attached now; the other three stay empty until showHeaderData
		// hands them their lists.
		lvList.setAdapter(detailAdapter);
	}

	/**
	 * On success the detail is stored, the header and adapters are filled, and tab 0 is shown; the
	 * isFinishing check keeps a late reply from touching a closing activity. On error the toast is
	 * shown before that check, and the error state only while the activity is alive.
	 */
	private void refreshData() {
		showLoading();
		UniverseManager.getInstance().getForemanDetailV2(foremanId, new SimpleListener<ForemanDetail>() {
			@Override
			public void onFinish(ForemanDetail _foremanDetail) {
				if(!isFinishing()){
					foremanDetail = _foremanDetail;
					showHeaderData();
					showTab(0);
					removeAll();
				}
			}

			@Override
			public void onError(String message) {
				ToastUtil.showLongToast(ForemanDetailActivity.this,message);
				if(!isFinishing()) {
					showLoadError();
				}
			}
		});
	}

	/**
	 * Each tab is wired twice, on the pinned bar and on the in-list header, both leading to the
	 * same showTab index, so the two bars behave as one.
	 */
	@Override
	public void initListener(){
		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before the fetch succeeds do nothing, since every share field comes from
				// foremanDetail.
				if(foremanDetail != null) {
					ShareContent content1 = new ShareContent();
					ShareContent content2 = new ShareContent();
					ShareContent content3 = new ShareContent();
					ShareContent content4 = new ShareContent();
					ShareContent content5 = new ShareContent();
					String showName = foremanDetail.name;
					int showYears = foremanDetail.experienceYears;
					String showICON = foremanDetail.avatar;
					String showURL = foremanDetail.shareURL;
					Log.d("DDAI", "showICON = " + showICON);
					Log.d("DDAI", "showURL = " + showURL);
					ArrayList<ShareContent> cs = new ArrayList<ShareContent>();
					cs.add(content1);
					cs.add(content2);
					cs.add(content3);
					cs.add(content4);
					cs.add(content5);
					// Every content first gets the same title, text, link and avatar image;
					// content2's title and content3's text are then overridden, content3's text
					// also ending with the share URL.
					for (ShareContent sc : cs) {
						sc.mTitle = "抢工长平台认证工长-" + showName;
						sc.mText = "我叫" + showName + "，" + showYears + "年装修经验，把您的房子交给我，放心靠谱！";
						sc.mTargetUrl = showURL;
						sc.mMedia = new UMImage(ForemanDetailActivity.this,showICON);
					}
					content2.mTitle = "我是抢工长认证工长" + showName + "，把您家交给我，放心靠谱！";
					content3.mText = "我是@新浪装修抢工长 平台的认证工长" + showName + "，拥有" + showYears + "年丰富装修经验，把您的房子交给我，放心又靠谱！\u00a0店铺地址：" + showURL;
					// Five platforms, listed in the same order as the five contents passed to
					// setContentList.
					SHARE_MEDIA[] displaylist = {
							SHARE_MEDIA.WEIXIN,
							SHARE_MEDIA.WEIXIN_CIRCLE,
							SHARE_MEDIA.SINA,
							SHARE_MEDIA.QQ,
							SHARE_MEDIA.QZONE};
					new ShareAction(ForemanDetailActivity.this).setDisplayList(displaylist).setContentList(content1, content2, content3, content4, content5).open();
				}
			}
		});
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		llEvaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the comment list with the foreman's id, phone and name; ignored until
				// detail data has arrived.
				if(foremanDetail != null) {
					CommentListActivity.showActivity(ForemanDetailActivity.this,foremanId,foremanDetail.tel,foremanDetail.name);
				}
			}
		});
		tvDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(0);
			}
		});
		tvTabDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(0);
			}
		});
		tvComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(1);
			}
		});
		tvTabComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(1);
			}
		});
		tvLocale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(2);
			}
		});
		tvTabLocale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(2);
			}
		});
		tvBuilding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(3);
			}
		});
		tvTabBuilding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(3);
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			// Position 0 is the top header, so firstVisibleItem of 1 or more means it has scrolled
			// off and the pinned bar must cover the list. While position 0 is still visible, the
			// in-list tab header's top decides: at or below the list top hides the pinned bar,
			// above it shows it.
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem >= 1){
					llTabHeader.setVisibility(View.VISIBLE);
					isTop = true;
				}else if(tabHeader.getTop() >= 0){
					llTabHeader.setVisibility(View.GONE);
					isTop = false;
				}else{
					llTabHeader.setVisibility(View.VISIBLE);
					isTop = true;
				}
			}
		});
	}

	/**
	 * Fills the header from foremanDetail and hands each adapter its data; must run before
	 * showTab, which reads the same lists to pick footers.
	 */
	private void showHeaderData() {
		ImageLoader2.loadRemote(foremanDetail.avatar,ivHeader,new CacheWorker.Builder(ivHeader.getWidth(),ivHeader.getHeight()).setLoadingImage(R.drawable.head_default));
		if(foremanDetail.auth == 1){
			ivVIcon.setVisibility(View.VISIBLE);
		}else{
			ivVIcon.setVisibility(View.INVISIBLE);
		}
		tvTitle.setText(foremanDetail.name);
		tvTimes.setText(Html.fromHtml("近一月成交  <font color=#ff9000>" + foremanDetail.monthContractNum + "</font>  单"));
		tvYears.setText("从业年限  " + foremanDetail.experienceYears + "年");
		// The case row is hidden only when both counts are zero or negative; otherwise each half
		// is styled on its own count below.
		if(foremanDetail.caseCount <= 0 && foremanDetail.decoratingCount <= 0){
			llCase.setVisibility(View.GONE);
		}else{
			llCase.setVisibility(View.VISIBLE);
		}
		if(foremanDetail.decoratingCount > 0){
			tvBuildingCase.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_building_n,0,0);
			tvBuildingCase.setTextColor(Color.parseColor("#666666"));
			tvBuildingCase.setText("有"+foremanDetail.decoratingCount+"个在建工地");
		}else{
			tvBuildingCase.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_building_f,0,0);
			tvBuildingCase.setTextColor(Color.parseColor("#999999"));
			tvBuildingCase.setText("暂无在建工地");
		}
		if(foremanDetail.caseCount > 0){
			tvCompleteCase.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_complete_n,0,0);
			tvCompleteCase.setTextColor(Color.parseColor("#666666"));
			tvCompleteCase.setText("有"+foremanDetail.caseCount+"个已完工案例");
		}else{
			tvCompleteCase.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_complete_f,0,0);
			tvCompleteCase.setTextColor(Color.parseColor("#999999"));
			tvCompleteCase.setText("暂无完工案例");
		}
		try {
			// An empty rank is stored back as "0" so the parse below succeeds and the no-rating
			// label is shown.
			if(TextUtils.isEmpty(foremanDetail.ranks)){
				foremanDetail.ranks = "0";
			}
			float _rating = Float.valueOf(foremanDetail.ranks);
			int intRating = Float.valueOf(foremanDetail.ranks).intValue();
			// round a fractional rating to the nearest half star
			if(_rating - intRating > 0){
				_rating = (float)(intRating + 0.5);
			}
			if (_rating <= 0) {
				tvComprehensive.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
				tvNoComprehensive.setVisibility(View.VISIBLE);
			} else {
				tvComprehensive.setVisibility(View.VISIBLE);
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar.setRating(_rating);
				tvNoComprehensive.setVisibility(View.GONE);
				tvComprehensive.setText(foremanDetail.ranks);
			}
		}catch (Exception e){

		}
		tvServiceScore.setText("" + foremanDetail.chiefServiceScore);
		// The tag appears only for a positive score; a score equal to the platform's gets the low
		// tag, since only a strictly higher one gets the high tag.
		if(foremanDetail.chiefServiceScore > 0) {
			tvServiceQuality.setVisibility(View.VISIBLE);
			if (foremanDetail.chiefServiceScore > foremanDetail.platServiceScore) {
				tvServiceQuality.setText("高");
				tvServiceQuality.setBackgroundResource(R.drawable.b_red_shape);
			} else {
				tvServiceQuality.setText("低");
				tvServiceQuality.setBackgroundResource(R.drawable.b_gray_shape);
			}
		}else{
			tvServiceQuality.setVisibility(View.GONE);
		}
		tvQuoteScore.setText("" + foremanDetail.chiefPriceScore);
		if(foremanDetail.chiefPriceScore > 0) {
			tvQuoteQuality.setVisibility(View.VISIBLE);
			if (foremanDetail.chiefPriceScore > foremanDetail.platPriceScore) {
				tvQuoteQuality.setText("高");
				tvQuoteQuality.setBackgroundResource(R.drawable.b_red_shape);
			} else {
				tvQuoteQuality.setText("低");
				tvQuoteQuality.setBackgroundResource(R.drawable.b_gray_shape);
			}
		}else{
			tvQuoteQuality.setVisibility(View.GONE);
		}
		// Only the first three labels reach the three slots; further entries hit no switch case.
		// Slots past the list's size are not changed here.
		if(foremanDetail.label != null && foremanDetail.label.size() > 0){
			tvImpression.setVisibility(View.VISIBLE);
			for(int i=0;i<foremanDetail.label.size();i++){
				String label = foremanDetail.label.get(i);
				switch (i){
					case 0:
						if(TextUtils.isEmpty(label)){
							tvImpression1.setVisibility(View.GONE);
						}else {
							tvImpression1.setText(label);
							tvImpression1.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						if(TextUtils.isEmpty(label)){
							tvImpression2.setVisibility(View.GONE);
						}else {
							tvImpression2.setText(label);
							tvImpression2.setVisibility(View.VISIBLE);
						}
						break;
					case 2:
						if(TextUtils.isEmpty(label)){
							tvImpression3.setVisibility(View.GONE);
						}else {
							tvImpression3.setText(label);
							tvImpression3.setVisibility(View.VISIBLE);
						}
						break;
				}
			}
		}else{
			tvImpression.setVisibility(View.GONE);
		}
		tvEvaluate.setText("" + foremanDetail.commentCount);
		if(foremanDetail.commentCount > 0){
			llEvaluate.setVisibility(View.VISIBLE);
		}else{
			llEvaluate.setVisibility(View.GONE);
		}

		// The adapters get references, not copies, so showTab's checks on caselist, zxxcList and
		// decoratinglist match what the adapters show.
		detailAdapter.setData(foremanDetail);
		buildingAdapter.setForemanDetail(foremanDetail);
		buildingAdapter.setList(foremanDetail.decoratinglist);
		completeAdapter.setList(foremanDetail.caselist);
		localeAdapter.setList(foremanDetail.zxxcList);

		if(foremanDetail.fullReserved == 1){
			ivFullTime.setVisibility(View.VISIBLE);
		}else{
			ivFullTime.setVisibility(View.GONE);
		}
	}

	//type：0-无，1-完工案例，2-装修现场，3-在建工地
	private void addFooter(int type){
		if(type != 0){
			String str = "";
			switch (type){
				case 1:
					str = "暂无完工案例，看看别的吧";
					break;
				case 2:
					str = "暂无装修现场，看看别的吧";
					break;
				case 3:
					str = "暂无在建工地，看看别的吧";
					break;
			}
			int viewHeight = lvList.getHeight();
			float scale = getResources().getDisplayMetrics().density;
			float headTabHeight = 41 * scale;
			llContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(viewHeight-headTabHeight)));
			lvList.removeFooterView(footer);
			lvList.addFooterView(footer);
			tvNoData.setText(str);
		}
	}

	/**
	 * Stores the top child's offset and the first visible position under the given tab; with no
	 * children yet nothing is recorded and earlier values stay.
	 */
	private void recordListView(int tab){
		View c = lvList.getChildAt(0);
		if(c != null){
			scrollY[tab] = c.getTop();
			position[tab] = lvList.getFirstVisiblePosition();
		}
	}

	/**
	 * When pinned, a saved position of 0 or 1 is replaced by position 1 at offset 0, putting the
	 * in-list tab header exactly at the top under the pinned bar. Otherwise the saved pair is used
	 * as is.
	 */
	private void restoreListView(int tab){
		if(isTop){
			if(position[tab] <= 1){
				position[tab] = 1;
				scrollY[tab] = 0;
			}
			lvList.setSelectionFromTop(position[tab], scrollY[tab]);
		}else{
			lvList.setSelectionFromTop(position[tab], scrollY[tab]);
		}
	}

	/**
	 * Re-selecting the current tab does nothing. When pinned the leaving tab's spot is saved so
	 * each tab comes back where it was left; when not pinned the current spot is saved under the
	 * new tab, so the header stays at the same place after switching.
	 */
	private void showTab(int tab){
		if(tab != lastTab) {
			if(isTop){
				recordListView(lastTab);
			}else{
				recordListView(tab);
			}
			switch (tab) {
				case 0:
					tvDetail.setTextColor(Color.parseColor("#ff9000"));
					tvTabDetail.setTextColor(Color.parseColor("#ff9000"));
					tvComplete.setTextColor(Color.parseColor("#666666"));
					tvTabComplete.setTextColor(Color.parseColor("#666666"));
					tvLocale.setTextColor(Color.parseColor("#666666"));
					tvTabLocale.setTextColor(Color.parseColor("#666666"));
					tvBuilding.setTextColor(Color.parseColor("#666666"));
					tvTabBuilding.setTextColor(Color.parseColor("#666666"));
					// Swapping adapters resets the list scroll, which is why restoreListView runs
					// after the switch.
					lvList.setAdapter(detailAdapter);
					if(lvList.getFooterViewsCount() > 0){
						lvList.removeFooterView(footer);
					}
					increaseFooter(detailAdapter);
					break;
				case 1:
					tvDetail.setTextColor(Color.parseColor("#666666"));
					tvTabDetail.setTextColor(Color.parseColor("#666666"));
					tvComplete.setTextColor(Color.parseColor("#ff9000"));
					tvTabComplete.setTextColor(Color.parseColor("#ff9000"));
					tvLocale.setTextColor(Color.parseColor("#666666"));
					tvTabLocale.setTextColor(Color.parseColor("#666666"));
					tvBuilding.setTextColor(Color.parseColor("#666666"));
					tvTabBuilding.setTextColor(Color.parseColor("#666666"));
					lvList.setAdapter(completeAdapter);
					// An empty or null list swaps the padding footer for the no-data footer; a
					// non-empty one removes the no-data footer and pads instead.
					if(foremanDetail.caselist == null || foremanDetail.caselist.size() <= 0){
						lvList.removeFooterView(increaseFooter);
						addFooter(1);
					}else{
						if(lvList.getFooterViewsCount() > 0){
							lvList.removeFooterView(footer);
						}
						increaseFooter(completeAdapter);
					}
					break;
				case 2:
					tvDetail.setTextColor(Color.parseColor("#666666"));
					tvTabDetail.setTextColor(Color.parseColor("#666666"));
					tvComplete.setTextColor(Color.parseColor("#666666"));
					tvTabComplete.setTextColor(Color.parseColor("#666666"));
					tvLocale.setTextColor(Color.parseColor("#ff9000"));
					tvTabLocale.setTextColor(Color.parseColor("#ff9000"));
					tvBuilding.setTextColor(Color.parseColor("#666666"));
					tvTabBuilding.setTextColor(Color.parseColor("#666666"));
					lvList.setAdapter(localeAdapter);
					if(foremanDetail.zxxcList == null || foremanDetail.zxxcList.size() <= 0) {
						lvList.removeFooterView(increaseFooter);
						addFooter(2);
					}else{
						if(lvList.getFooterViewsCount() > 0){
							lvList.removeFooterView(footer);
						}
						increaseFooter(localeAdapter);
					}
					break;
				case 3:
					tvDetail.setTextColor(Color.parseColor("#666666"));
					tvTabDetail.setTextColor(Color.parseColor("#666666"));
					tvComplete.setTextColor(Color.parseColor("#666666"));
					tvTabComplete.setTextColor(Color.parseColor("#666666"));
					tvLocale.setTextColor(Color.parseColor("#666666"));
					tvTabLocale.setTextColor(Color.parseColor("#666666"));
					tvBuilding.setTextColor(Color.parseColor("#ff9000"));
					tvTabBuilding.setTextColor(Color.parseColor("#ff9000"));
					lvList.setAdapter(buildingAdapter);
					if(foremanDetail.decoratinglist == null || foremanDetail.decoratinglist.size() <= 0) {
						lvList.removeFooterView(increaseFooter);
						addFooter(3);
					}else{
						if(lvList.getFooterViewsCount() > 0){
							lvList.removeFooterView(footer);
						}
						increaseFooter(buildingAdapter);
					}
					break;
			}
			// Restore must follow the adapter and footer changes, since setSelectionFromTop uses
			// positions in the new adapter.
			restoreListView(tab);
			lastTab = tab;
		}
	}
	//补充内容填充页面
	public void increaseFooter(BaseAdapter adapter){
		// Dropped first so the padding from an earlier tab never stacks with the new one.
		lvList.removeFooterView(increaseFooter);
		float scale = getResources().getDisplayMetrics().density;
		float headTabHeight = 41 * scale;
		int viewHeight = (int) (lvList.getHeight()-headTabHeight);
		View listItem = adapter.getView(0,null,lvList);
		listItem.measure(0,0);
		int itemHeight = listItem.getMeasuredHeight() + lvList.getDividerHeight();
		int allItemHeight = itemHeight * adapter.getCount();
		if(viewHeight > allItemHeight){
			llIncrease.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,viewHeight-allItemHeight));
			lvList.addFooterView(increaseFooter);
		}
	}

	@Override
	public int getContainerId() {
		return R.id.networkContainer;
	}

	@Override
	public void onRefresh() {
		refreshData();
	}
}
