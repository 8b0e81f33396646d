/*
 * Lists cooperation posts for the selected city, filtered by house type and by new or old house,
 * with pull-down reload and pull-up paging. onResume reads the selected city from UniverseManager
 * and either sends the user to ChangeCityActivity or resets the filter bar and loads the first
 * page; populateData needs city to be non-null because it reads city.cityCode. The two filter
 * panels are fragments placed in the R.id.fl container, and their selection callbacks store the
 * choice, close the panel and reload from the first page. Paging is keyed by lostTime, the
 * timestamp of the last loaded item, while the accumulated rows live in tempList.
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
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.b.view.adapter.CooperationListAdapter;
import com.jalnolio.b.view.fragment.HouseNewOldFragment;
import com.jalnolio.b.view.fragment.HouseTypeFragment;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class CooperationActivity extends BaseActivity implements View.OnClickListener, HouseTypeFragment.OnHouseTypeSelectListener, HouseNewOldFragment.OnHouseNewOldSelectListener {
    private static final String TAG = CooperationActivity.class.getSimpleName();
    /**
     * Preference key for the guide overlay; checkLogin reads it with true as the default, so the
     * guide shows only while the stored flag is unset or true.
     */
    public static final String IS_SHOW_GUIDE = "isShowGuide";
    private ImageView ivBack, ivRelease, ivOption1Arrow, ivOption2Arrow, ivOption3Arrow;
    private RelativeLayout llOption1, llOption2, llOption3, rlGuide;
    private TextView tvOption1, tvOption2, tvOption3;
    private PullToRefreshListView mListView;
    private CooperationListAdapter mCooperationAdapter;
    private LinearLayout mEmptyView;
    private FrameLayout fl;
    private int textColor, textColorMore;
    /**
     * True while a filter panel is shown in the container; while it is set, taps on options 2 and
     * 3 close the panel instead of opening another.
     */
    private boolean mOptionOpen = false;
    private HouseTypeFragment htf;
    private HouseNewOldFragment hnof;
    /**
     * Labels of the current filter choices; "不限" makes initOption show the default captions
     * instead of the label.
     */
    private String houseType = "不限";
    private String houseNewOld = "不限";

    private ArrayList<Cooperation> tempList = new ArrayList<>();
    private City city;
    /**
     * Page size sent with every request.
     */
    private int limit = 15;
    /**
     * Filter codes sent to the server: isNew is derived from the new/old label in getHouseNewOld,
     * and houseTypeKey is taken unchanged from the house type panel; both start at 0.
     */
    private int isNew = 0;
    private int houseTypeKey = 0;

    public static void start(Activity context) {
        Intent starter = new Intent(context, CooperationActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The city is read again on every resume, so one picked elsewhere is used on return, and
        // the list reloads from the first page each time.
        city = UniverseManager.getSelectCity();
        if (null == city) {
            // With no city there is nothing to query, so the user is sent to pick one;
            // onActivityResult handles a reply carrying ChangeCityActivity.REQUEST_CODE.
            ChangeCityActivity.start(this, true);
        } else {
            initOption();
            populateData(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooperation);
        initWidget();
        initData();
        initListener();
        // This runs after initWidget because it may show rlGuide.
        checkLogin();
    }

    @Override
    public void initWidget() {
        // The empty view is inflated here but attached to the list only when a load returns no
        // rows or fails with a non-empty message.
        mEmptyView = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.view_recruit_empty, null);
        textColor = getResources().getColor(R.color.light_grey);
        textColorMore = getResources().getColor(R.color.dark_red);
        ivBack = (ImageView) findViewById(R.id.iv_back);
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
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        mListView.setLastUpdateTimeTag(TAG);
        fl = (FrameLayout) findViewById(R.id.fl);
        rlGuide = (RelativeLayout) findViewById(R.id.rl_guide);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(this);
        ivRelease.setOnClickListener(this);
        llOption1.setOnClickListener(this);
        llOption2.setOnClickListener(this);
        llOption3.setOnClickListener(this);
        rlGuide.setOnClickListener(this);


        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down passes null, which populateData treats as a fresh first page.
                populateData(null);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up passes the last item's timestamp as the cursor; before any load it is
                // the empty string, which still takes the append branch because it is not null.
                populateData(lostTime);
            }
        });
    }

    @Override
    public void initData() {
        mCooperationAdapter = new CooperationListAdapter(this);
        mListView.setAdapter(mCooperationAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.iv_release:
                ReleaseCooperationActivity.start(this, null);
                break;

            case R.id.llOption1:
                ChangeCityActivity.start(this, true);
                break;

            case R.id.llOption2:
                // While any panel is open, a tap on either option closes everything through
                // initOption instead of switching panels.
                if (mOptionOpen) {
                    initOption();
                } else {
                    htf = HouseTypeFragment.newInstance(houseType);
                    tvOption2.setTextColor(textColorMore);
                    ivOption2Arrow.setImageResource(R.drawable.option_more_arrow_p);
                    // replace swaps out whatever occupies the container, so only one filter
                    // fragment is attached there at a time.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl, htf).commit();
                    mOptionOpen = true;
                }
                break;

            case R.id.llOption3:
                if (mOptionOpen) {
                    initOption();
                } else {
                    hnof = HouseNewOldFragment.newInstance(houseNewOld);
                    tvOption3.setTextColor(textColorMore);
                    ivOption3Arrow.setImageResource(R.drawable.option_more_arrow_p);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl, hnof).commit();
                    mOptionOpen = true;
                }
                break;
            // Any tap on the guide overlay dismisses it.
            case R.id.rl_guide:
                rlGuide.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Restores the filter bar to its closed look, refreshes the three captions from city and the
     * stored choices, and detaches the panel fragments created so far; city must be set before
     * this runs.
     */
    public void initOption() {
        tvOption1.setTextColor(textColor);
        tvOption1.setText(city.cityName);
        ivOption1Arrow.setImageResource(R.drawable.option_more_arrow);
        tvOption2.setTextColor(textColor);
        if (houseType.equals("不限")) {
            tvOption2.setText("户型");
        } else {
            tvOption2.setText(houseType);
        }
        ivOption2Arrow.setImageResource(R.drawable.option_more_arrow);
        tvOption3.setTextColor(textColor);
        if (houseNewOld.equals("不限")) {
            tvOption3.setText("新、老房");
        } else {
            tvOption3.setText(houseNewOld);
        }
        ivOption3Arrow.setImageResource(R.drawable.option_more_arrow);
        // htf and hnof keep the last instance created, so both are removed whichever panel is
        // open.
        if (null != htf) {
            getSupportFragmentManager().beginTransaction().remove(htf).commit();
        }
        if (null != hnof) {
            getSupportFragmentManager().beginTransaction().remove(hnof).commit();
        }
        mOptionOpen = false;
    }

    private String lostTime = "";

    /**
     * A null time means a first page, so the result replaces tempList; any other value appends the
     * result to tempList. In both cases the adapter gets the whole list and lostTime moves to the
     * last item's timestamp; after 15 rows, for example, it holds row 15's timestamp, which the
     * next pull-up sends.
     */
    private void populateData(final String time) {
        UniverseManager.getInstance().getCooperations(limit, time, city.cityCode, isNew, houseTypeKey, new SimpleListener<ArrayList<Cooperation>>() {
            @Override
            public void onFinish(ArrayList<Cooperation> cooperations) {
                // The refresh indicator is stopped first, on success and on error alike.
                mListView.onRefreshComplete();
                if (null == time) {
                    // tempList now refers to the list the callback received, so later pages are
                    // appended to that same object.
                    tempList = cooperations;
                    if (tempList != null && tempList.size() >= 1) {
                        mCooperationAdapter.setList(tempList);
                        lostTime = tempList.get(tempList.size() - 1).timestamp;
                    } else {
                        // An empty or null page clears the adapter and shows the empty view,
                        // leaving lostTime at its previous value.
                        mCooperationAdapter.setList(null);
                        mListView.setEmptyView(mEmptyView);
                    }
                } else {
                    tempList.addAll(cooperations);
                    if (tempList != null && tempList.size() >= 1) {
                        mCooperationAdapter.setList(tempList);
                        lostTime = tempList.get(tempList.size() - 1).timestamp;
                    } else {
                        mCooperationAdapter.setList(null);
                        mListView.setEmptyView(mEmptyView);
                    }
                }
            }

            @Override
            public void onError(String message) {
                mListView.onRefreshComplete();
                // An empty error message ends the refresh without the empty view or a toast.
                if (!TextUtils.isEmpty(message)) {
                    mListView.setEmptyView(mEmptyView);
                    ToastUtil.showLongToast(CooperationActivity.this, message);
                }
            }
        });
    }

    @Override
    public void getHouseNewOld(String HouseNewOld) {
        houseNewOld = HouseNewOld;
        // The chosen panel is removed here, also one Android built again without this field, and
        // initOption removes it again.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fl)).commit();
        // initOption runs after houseNewOld is set, so the caption shows the new choice.
        initOption();
        // Maps the label to the server code: 不限 gives 0, 新房 gives 1, 老房 gives 2; any other label
        // leaves isNew as it was.
        switch (houseNewOld) {
            case "不限":
                isNew = 0;
                break;
            case "新房":
                isNew = 1;
                break;
            case "老房":
                isNew = 2;
                break;
        }
        populateData(null);
    }

    @Override
    public void getHouseType(int key, String HouseType) {
        houseType = HouseType;
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fl)).commit();
        initOption();
        // The key is stored as received and sent on the reload that follows.
        houseTypeKey = key;
        populateData(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reply with data for the city request replaces the city and reloads the first page.
        if (requestCode == ChangeCityActivity.REQUEST_CODE && null != data) {
            city = (City) data.getSerializableExtra("city");
            populateData(null);
        }
        // Any result with no data finishes this activity, whatever its request code.
        if (null == data) {
            finish();
        }
    }

    private void checkLogin() {
        // The flag is cleared before the overlay is shown, so the guide appears only once even if
        // it is never tapped.
        if (App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(IS_SHOW_GUIDE, true)) {
            App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putBoolean(IS_SHOW_GUIDE, false).commit();
            rlGuide.setVisibility(View.VISIBLE);
        }
    }
}
