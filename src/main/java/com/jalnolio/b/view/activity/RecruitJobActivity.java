/*
 * Shows recruitment posts and job posts for the selected city in two pull-to-refresh lists, one
 * per tab. Each tab has its own work-category and pay filters. onResume reads the city from
 * UniverseManager and loads the visible tab. Tab clicks, filter callbacks from
 * WorkCategoryFragment and PayFragment, and pull gestures all go through populateData, which
 * queries UniverseManager for the tab held in mTitleSelect. Dropdown panels are fragments placed
 * in fl or fl_release, and mOptionOpen records whether one is showing so a second tap or
 * initOption can remove it. Pull-up pages by sending the publishOn of the last loaded item as a
 * cursor.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.b.view.adapter.JobListAdapter;
import com.jalnolio.b.view.adapter.RecruitListAdapter;
import com.jalnolio.b.view.fragment.PayFragment;
import com.jalnolio.b.view.fragment.ReleaseFragment;
import com.jalnolio.b.view.fragment.WorkCategoryFragment;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

/**
 * Handles its own view clicks and the two selection callbacks from the filter fragments.
 */
public class RecruitJobActivity extends BaseActivity implements View.OnClickListener,
    WorkCategoryFragment.OnWorkCategorySelectListener,PayFragment.OnPaySelectListener{
    private static final String TAG = "RecruitJobActivity";
    /**
     * Tab values stored in mTitleSelect: LEFT shows the recruit list and RIGHT the job list.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    
    private PullToRefreshListView mListRecruit;
    private PullToRefreshListView mListJob;
    /**
     * Each list gets its own empty view, inflated twice in initWidget, because an Android view can
     * be attached to only one parent.
     */
    private LinearLayout mEmptyRecruitView;
    private LinearLayout mEmptyJobView;
    
    private RecruitListAdapter mRecruitAdapter;
    private JobListAdapter mJobAdapter;
    
    /**
     * Display labels of the chosen filters, kept per tab. The value 不限 means no filter, and
     * initTitle then shows the placeholder label instead.
     */
    private String mWorkCategoryRecruit = "不限";
    private String mPayRecruit = "不限";
    private String mWorkCategoryJob = "不限";
    private String mPayJob = "不限";
    
    private int mTitleSelect = LEFT;
    /**
     * True while a work-category, pay or release fragment is shown. While it is set, tapping
     * llOption2, llOption3 or iv_release closes the open panel instead of opening another.
     */
    private boolean mOptionOpen = false;
    /**
     * Current city. It must be non-null before initOption or populateData run, since they read its
     * name and code.
     */
    private City city;
    private int textColor;
    private int textColorMore;
    /**
     * The most recently created panel fragments, kept so initOption and the selection callbacks
     * can remove them.
     */
    private WorkCategoryFragment wcf;
    private PayFragment pf;
    private ReleaseFragment rf;
    
    private ImageView ivBack;
    private TextView tvRecruit;
    private TextView tvJob;
    private RelativeLayout llOption1;
    private RelativeLayout llOption2;
    private RelativeLayout llOption3;
    private TextView tvOption1;
    private TextView tvOption2;
    private TextView tvOption3;
    private ImageView ivOption1Arrow;
    private ImageView ivOption2Arrow;
    private ImageView ivOption3Arrow;
    private ImageView ivRelease;
    private FrameLayout fl;
    private FrameLayout flRelease;
    
    /**
     * Paging cursors: the publishOn of the last item loaded in each tab, passed to populateData on
     * pull-up.
     */
    private String lostTimeRecruit;
    private String lostTimeJob;
    /**
     * Numeric filter keys from the fragment callbacks, sent with each request. They stay 0 until a
     * selection is made.
     */
    private int workTypeRecruit;
    private int payRecruit;
    private int workTypeJob;
    private int payJob;
    /**
     * City name recorded at the last reload triggered by a tab click, shared by both tabs. A tab
     * click reloads when it differs from city.cityName.
     */
    private String tempCityName;
    
    /**
     * Backing lists handed to the adapters. A first-page load replaces them with the returned
     * list, and a pull-up appends to them.
     */
    private ArrayList<Recruit> tempRecruitList = new ArrayList<Recruit>();
    private ArrayList<Job> tempJobList = new ArrayList<Job>();
    
    public static void start(Activity context) {
        Intent starter = new Intent(context, RecruitJobActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume. Android calls onActivityResult before onResume, so this value
        // replaces any city set from the result intent.
        city = UniverseManager.getSelectCity();
        if(city == null){
            // Nothing below can run without a city, so the user is sent to pick one.
            // onActivityResult finishes this screen if the chooser returns no data.
            ChangeCityActivity.start(RecruitJobActivity.this, true);
            return;
        }
        // Closes any open panel and refreshes the city label, then reloads the visible tab from
        // its first page.
        initOption();
        populateData(null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recruit_job);
        // initWidget binds the views that initData and initListener use, so it must run first.
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
        mEmptyRecruitView = (LinearLayout) mInflater.inflate(R.layout.view_recruit_empty, null);
        mEmptyJobView = (LinearLayout) mInflater.inflate(R.layout.view_recruit_empty, null);
        
        textColor = getResources().getColor(R.color.light_grey);
        textColorMore = getResources().getColor(R.color.dark_red);
        
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvRecruit = (TextView) findViewById(R.id.tv_recruit);
        tvJob = (TextView) findViewById(R.id.tv_job);
        ivRelease = (ImageView) findViewById(R.id.iv_release);
        llOption1 = (RelativeLayout) findViewById(R.id.llOption1);
        llOption2 = (RelativeLayout) findViewById(R.id.llOption2);
        llOption3 = (RelativeLayout) findViewById(R.id.llOption3);
        tvOption1 = (TextView) findViewById(R.id.tvOption1);
        tvOption2 = (TextView) findViewById(R.id.tvOption2);
        tvOption3 = (TextView) findViewById(R.id.tvOption3);
        ivOption1Arrow = (ImageView) findViewById(R.id.ivOption1Arrow);
        ivOption2Arrow = (ImageView) findViewById(R.id.ivOption2Arrow);
        ivOption3Arrow = (ImageView) findViewById(R.id.ivOption3Arrow);
        mListRecruit = (PullToRefreshListView) findViewById(R.id.list_recruit);
        // Both lists use the same tag for the library's last-update time.
        mListRecruit.setLastUpdateTimeTag(TAG);
        mListJob = (PullToRefreshListView) findViewById(R.id.list_job);
        mListJob.setLastUpdateTimeTag(TAG);
        mTitleSelect = LEFT;
        initTitle();
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(this);
        tvRecruit.setOnClickListener(this);
        tvJob.setOnClickListener(this);
        ivRelease.setOnClickListener(this);
        llOption1.setOnClickListener(this);
        llOption2.setOnClickListener(this);
        llOption3.setOnClickListener(this);
        
        // Pull-down reloads from the start, and pull-up asks for items after the recruit cursor.
        // populateData picks the tab from mTitleSelect, not from which list fired.
        mListRecruit.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                populateData(null);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                populateData(lostTimeRecruit);
            }
        });

        mListJob.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
        mRecruitAdapter = new RecruitListAdapter(this);
        mJobAdapter = new JobListAdapter(this);
        
        mListRecruit.setAdapter(mRecruitAdapter);
        mListJob.setAdapter(mJobAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_release:
                // Works as a toggle: a second tap closes the release panel. initOption runs first
                // so any other open panel is removed before rf is placed.
                if(mOptionOpen){
                    initOption();
                }else{
                    rf = ReleaseFragment.newInstance();
                    initOption();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_release, rf).commit();
                    mOptionOpen = true;
                }
                break;
            case R.id.llOption1:
                // Requests a city through ChangeCityActivity; the result comes back in
                // onActivityResult.
                ChangeCityActivity.start(this, true);
                break;
            case R.id.llOption2:
                if(mOptionOpen){
                    initOption();
                }else{
                    // Opens the category panel preset to the current tab's choice. Option 2 stays
                    // highlighted until initOption resets it.
                    if(mTitleSelect==LEFT){
                        wcf = WorkCategoryFragment.newInstance(mWorkCategoryRecruit);
                        tvOption2.setTextColor(textColorMore);
                        ivOption2Arrow.setImageResource(R.drawable.option_more_arrow_p);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fl, wcf).commit();
                        mOptionOpen = true;
                    }else{
                        wcf = WorkCategoryFragment.newInstance(mWorkCategoryJob);
                        tvOption2.setTextColor(textColorMore);
                        ivOption2Arrow.setImageResource(R.drawable.option_more_arrow_p);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fl, wcf).commit();
                        mOptionOpen = true;
                    }
                }
                break;
            case R.id.llOption3:
                if(mOptionOpen){
                    initOption();
                }else{
                    // Same pattern as option 2, using the pay panel and the tab's pay label.
                    if(mTitleSelect==LEFT){
                        pf = PayFragment.newInstance(mPayRecruit);
                        tvOption3.setTextColor(textColorMore);
                        ivOption3Arrow.setImageResource(R.drawable.option_more_arrow_p);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fl, pf).commit();
                        mOptionOpen = true;
                    }else{
                        pf = PayFragment.newInstance(mPayJob);
                        tvOption3.setTextColor(textColorMore);
                        ivOption3Arrow.setImageResource(R.drawable.option_more_arrow_p);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fl, pf).commit();
                        mOptionOpen = true;
                    }
                }
                break;
            case R.id.tv_recruit:
                // Closing panels first keeps a panel built from the other tab's filters from
                // staying on screen.
                initOption();
                mTitleSelect = LEFT;
                initTitle();
                // Reloads only when this tab has nothing cached or the city changed since the last
                // reload from a tab click. For example, switching back to recruits with 20 cached
                // items in the same city just shows those items.
                if(tempRecruitList == null || tempRecruitList.size()<1 || !TextUtils.equals(tempCityName, city.cityName)){
                    tempCityName = city.cityName;
                    populateData(null);
                }
                break;
            case R.id.tv_job:
                initOption();
                mTitleSelect = RIGHT;
                initTitle();
                // Mirrors the recruit branch using the job cache.
                if(tempJobList == null || tempJobList.size()<1 || !TextUtils.equals(tempCityName, city.cityName)){
                    tempCityName = city.cityName;
                    populateData(null);
                }
                break;
        }
    }
    
    /**
     * Resets both tab headers, then highlights the selected one, shows its list and hides the
     * other. It also fills the option 2 and 3 labels from that tab's filters. Text size and
     * padding are re-applied on every call.
     */
    public void initTitle(){
        tvRecruit.setTextColor(getResources().getColor(R.color.white));
        tvRecruit.setBackgroundResource(R.color.transparent);
        tvJob.setTextColor(getResources().getColor(R.color.white));
        tvJob.setBackgroundResource(R.color.transparent);
        
        if(LEFT==mTitleSelect){
            if(mWorkCategoryRecruit.equals("不限")){
                tvOption2.setText("工种");
            }else{
                tvOption2.setText(mWorkCategoryRecruit);
            }
            
            if(mPayRecruit.equals("不限")){
                tvOption3.setText("工资");
            }else{
                tvOption3.setText(mPayRecruit);
            }
            tvRecruit.setTextColor(getResources().getColor(R.color.dark_red));
            tvRecruit.setBackgroundResource(R.drawable.title_selected_left);
            mListRecruit.setAdapter(mRecruitAdapter);
            mListRecruit.setVisibility(View.VISIBLE);
            mListJob.setVisibility(View.GONE);
        }
        if(RIGHT==mTitleSelect){
            if(mWorkCategoryJob.equals("不限")){
                tvOption2.setText("工种");
            }else{
                tvOption2.setText(mWorkCategoryJob);
            }
            
            if(mPayJob.equals("不限")){
                tvOption3.setText("工资");
            }else{
                tvOption3.setText(mPayJob);
            }
            tvJob.setTextColor(getResources().getColor(R.color.dark_red));
            tvJob.setBackgroundResource(R.drawable.title_selected_right);
            mListJob.setAdapter(mJobAdapter);
            mListJob.setVisibility(View.VISIBLE);
            mListRecruit.setVisibility(View.GONE);
        }
        
        tvRecruit.setTextSize(15);
        tvJob.setTextSize(15);
        
        // 20dp horizontal and 5dp vertical padding; at a density of 2.0 that is 40 and 10 pixels.
        int lr = dip2px(getBaseContext(), 20);
        int tb = dip2px(getBaseContext(), 5);

        tvRecruit.setPadding(lr, tb, lr, tb);
        tvJob.setPadding(lr, tb, lr, tb);
    }
    
    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the int cast truncates. For
     * example, 5dp at density 1.5 gives 7.5 + 0.5 = 8.0, which becomes 8.
     */
    public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
   }
    
    /**
     * Returns the option bar to its idle colors and arrows, and removes whichever panel fragments
     * exist when one is open. It does not change the option 2 and 3 texts, so labels set by
     * initTitle or the callbacks stay.
     */
    public void initOption(){
        tvOption1.setTextColor(textColor);
        tvOption1.setText(city.cityName);
        tvOption2.setTextColor(textColor);
        tvOption3.setTextColor(textColor);
        ivOption1Arrow.setImageResource(R.drawable.option_more_arrow);
        ivOption2Arrow.setImageResource(R.drawable.option_more_arrow);
        ivOption3Arrow.setImageResource(R.drawable.option_more_arrow);

        if(mOptionOpen){
            if(wcf!=null){
                getSupportFragmentManager().beginTransaction().remove(wcf).commit();
            }
            
            if(pf!=null){
                getSupportFragmentManager().beginTransaction().remove(pf).commit();
            }
            
            if(rf!=null){
                getSupportFragmentManager().beginTransaction().remove(rf).commit();
            }
        }
        // Cleared even when nothing was open, so the next option tap always opens a panel.
        mOptionOpen = false;
    }

    @Override
    public void getWorkCategory(int key, String WorkCategory) {
        if(mTitleSelect==LEFT){
            mWorkCategoryRecruit = WorkCategory;
            getSupportFragmentManager().beginTransaction().remove(wcf).commit();
            if(mWorkCategoryRecruit.equals("不限")){
                tvOption2.setText("工种");
            }else{
                tvOption2.setText(mWorkCategoryRecruit);
            }
            // The key, not the label, is what populateData sends to UniverseManager.
            workTypeRecruit = key;
            initOption();
            populateData(null);
        }else{
            mWorkCategoryJob = WorkCategory;
            getSupportFragmentManager().beginTransaction().remove(wcf).commit();
            if(mWorkCategoryJob.equals("不限")){
                tvOption2.setText("工种");
            }else{
                tvOption2.setText(mWorkCategoryJob);
            }
            workTypeJob = key;
            initOption();
            populateData(null);
        }
    }

    @Override
    public void getPay(int key,String Pay) {
        if(mTitleSelect==LEFT){
            mPayRecruit = Pay;
            getSupportFragmentManager().beginTransaction().remove(pf).commit();
            if(mPayRecruit.equals("不限")){
                tvOption3.setText("工资");
            }else{
                tvOption3.setText(mPayRecruit);
            }
            // The pay key sent with recruit requests.
            payRecruit = key;
            initOption();
            populateData(null);
        }else{
            mPayJob = Pay;
            getSupportFragmentManager().beginTransaction().remove(pf).commit();
            if(mPayJob.equals("不限")){
                tvOption3.setText("工资");
            }else{
                tvOption3.setText(mPayJob);
            }
            payJob = key;
            initOption();
            populateData(null);
        }
    }
    
    /**
     * Fetches the tab held in mTitleSelect. A null time asks for the first page and replaces the
     * cached list; a non-null time is the cursor from the previous page, and the result is
     * appended. On both paths the cursor moves to the publishOn of the new last item, and an empty
     * result shows the empty view.
     */
    private void populateData(String time) {
        if(LEFT==mTitleSelect){
            UniverseManager.getInstance().getRecruits(time,city.cityCode,workTypeRecruit,payRecruit, new SimpleListener<ArrayList<Recruit>>() {
                @Override
                public void onFinish(ArrayList<Recruit> recruits) {
                    // Stops the pull animation first, whatever the outcome.
                    mListRecruit.onRefreshComplete();
                    if(time==null){
                        tempRecruitList = recruits;
                        if(tempRecruitList==null||tempRecruitList.size()<1){
                            mListRecruit.setEmptyView(mEmptyRecruitView);
                            mRecruitAdapter.setList(null);
                        }else{
                            mRecruitAdapter.setList(tempRecruitList);
                            // For example, after a first page of 20 recruits, a pull-up sends the
                            // 20th item's publishOn and the next page is added after it.
                            lostTimeRecruit = tempRecruitList.get(tempRecruitList.size()-1).publishOn;
                        }
                    }else{
                        // Appends to the same list object the adapter already holds, then passes
                        // it back so the adapter shows the combined items.
                        tempRecruitList.addAll(recruits);
                        if(tempRecruitList==null||tempRecruitList.size()<1){
                            mListRecruit.setEmptyView(mEmptyRecruitView);
                            mRecruitAdapter.setList(null);
                        }else{
                            mRecruitAdapter.setList(tempRecruitList);
                            lostTimeRecruit = tempRecruitList.get(tempRecruitList.size()-1).publishOn;
                        }
                    }
                }
            
                @Override
                public void onError(String message) {
                    mListRecruit.onRefreshComplete();
                    // An empty message shows nothing: the list keeps its contents and no empty
                    // view is set.
                    if (!TextUtils.isEmpty(message)) {
                        mListRecruit.setEmptyView(mEmptyRecruitView);
                        ToastUtil.showLongToast(RecruitJobActivity.this, message);
                    }
                }
            });
        }else{
            // Job branch; it mirrors the recruit branch with the job list, adapter, cursor and
            // filter keys.
            UniverseManager.getInstance().getJobs(time,city.cityCode,workTypeJob,payJob, new SimpleListener<ArrayList<Job>>() {
                @Override
                public void onFinish(ArrayList<Job> jobs) {
                    mListJob.onRefreshComplete();
                    if(time==null){
                        tempJobList = jobs;
                        if(tempJobList==null||tempJobList.size()<1){
                            mListJob.setEmptyView(mEmptyJobView);
                            mJobAdapter.setList(null);
                        }else{
                            mJobAdapter.setList(tempJobList);
                            lostTimeJob = tempJobList.get(tempJobList.size()-1).publishOn;
                        }
                    }else{
                        // Appends the next page of jobs after the cached ones, as in the recruit
                        // branch.
                        tempJobList.addAll(jobs);
                        if(tempJobList==null||tempJobList.size()<1){
                            mListJob.setEmptyView(mEmptyJobView);
                            mJobAdapter.setList(null);
                        }else{
                            mJobAdapter.setList(tempJobList);
                            lostTimeJob = tempJobList.get(tempJobList.size()-1).publishOn;
                        }
                    }
                }
            
                @Override
                public void onError(String message) {
                    mListJob.onRefreshComplete();
                    if (!TextUtils.isEmpty(message)) {
                        mListJob.setEmptyView(mEmptyJobView);
                        ToastUtil.showLongToast(RecruitJobActivity.this, message);
                    }
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A city returned from ChangeCityActivity is applied, and the visible tab is reloaded.
        if (requestCode == ChangeCityActivity.REQUEST_CODE&&data!=null) {
            city = (City) data.getSerializableExtra("city");
            populateData(null);
        }
        // Any result without data, from any request, closes this screen. One case is the city
        // chooser started from onResume returning without a city.
        if(data==null){
            finish();
        }
    }
}
