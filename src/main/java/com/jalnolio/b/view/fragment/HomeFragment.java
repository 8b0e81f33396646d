/*
 * Shows the home screen: a pull-to-refresh list whose header holds a banner carousel or single
 * banner, a two-line flipping ticker, three count summaries and an upgrade image, with the list
 * body filled by HomepageAdapter. A refresh can start in three ways: a pull, onResume when
 * CC.allowQuery allows it, or a tap on the error view. Each refresh asks CC.getHomepage for a
 * HomepageInfo, and each delivered result is stored in homepageInfo and pushed into the views by
 * bindData. bindData and onResume both call startFlip, which schedules loopTask and flipTask on
 * timeHandler, and onPause removes both so neither runs while the fragment is paused.
 */
package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.view.FlipLayout;
import com.jalnolio.b.view.activity.DynamicActivity;
import com.jalnolio.b.view.activity.GrabWorkActivity;
import com.jalnolio.b.view.activity.LoginActivity;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.b.view.adapter.HomepageAdapter;
import com.jalnolio.common.SimpleListenerV2;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.CirclePageIndicator;
import com.jalnolio.common.view.LoopViewPager;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.ImageLoader;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment{

    /**
     * Inflated once and kept for the fragment's life, so the widgets, adapter and listeners set up
     * on the first onCreateView are reused on every later one.
     */
    private View rootView;
    private PullToRefreshListView lvList;
    private View header;
    private FrameLayout flLoop;
    private LoopViewPager loopPager;
    private ImageView ivLoop;
    private CirclePageIndicator indicator;
    private LinearLayout llFlip;
    private FlipLayout flipLayout;
    private LinearLayout llOrder, llMeasure, llContracts, llError;
    private TextView tvOrderCount, tvMeasureCount, tvContractsCount;
    private ImageView ivUpdate;

    private HomepageAdapter homeAdapter;
    /**
     * Built with the no-argument constructor, so it runs posted tasks on the looper of the thread
     * that created the fragment; it carries both the banner timer and the ticker timer.
     */
    private Handler timeHandler = new Handler();

    /**
     * Position of the first of the two dynamics the next flip shows; it moves only in steps of two
     * and is reset to 0 whenever bindData receives dynamics.
     */
    private int index;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_home, null);
            initWidget(rootView);
            initData();
            initListener();
        }else{
            // A view returned from onCreateView must not already have a parent, so the cached view
            // is removed from the container it was attached to last time.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the timers that onPause removed; before the first result arrives homepageInfo
        // is null and startFlip does nothing.
        startFlip();

        // setRefreshing shows the refresh header and triggers the refresh listener set in
        // initListener, which makes the actual request.
        if(CC.allowQuery(this)) {
            // 请求数据
            lvList.setRefreshing();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing both runnables breaks their self-reposting chains; startFlip in onResume starts
        // them again.
        timeHandler.removeCallbacks(loopTask);
        timeHandler.removeCallbacks(flipTask);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initWidget(View view) {
        lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
        // The banner, ticker, counts and upgrade image all live in this header, which is added to
        // the inner ListView before initData sets the adapter.
        header = getActivity().getLayoutInflater().inflate(R.layout.view_home_header, null);
        llError = (LinearLayout) view.findViewById(R.id.llError);
        lvList.getRefreshableView().addHeaderView(header);

        flLoop = (FrameLayout) header.findViewById(R.id.flLoop);
        ivLoop = (ImageView) header.findViewById(R.id.ivLoop);
        loopPager = (LoopViewPager) header.findViewById(R.id.loopPager);
        indicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
        llFlip = (LinearLayout) header.findViewById(R.id.llFlip);
        flipLayout = (FlipLayout) header.findViewById(R.id.flipLayout);
        tvOrderCount = (TextView) header.findViewById(R.id.tvOrderCount);
        tvMeasureCount = (TextView) header.findViewById(R.id.tvMeasureCount);
        tvContractsCount = (TextView) header.findViewById(R.id.tvContractsCount);
        llOrder = (LinearLayout) header.findViewById(R.id.llOrder);
        llContracts = (LinearLayout) header.findViewById(R.id.llContracts);
        llMeasure = (LinearLayout) header.findViewById(R.id.llMeasure);
        ivUpdate = (ImageView) header.findViewById(R.id.ivUpdate);

        // 自定义广告的高度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flLoop.getLayoutParams();
        // The banner frame is a third of the screen width tall: a 1080 px wide screen gives 360
        // px.
        params.height = screenWidth / 3;
        flLoop.setLayoutParams(params);

        FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        indicatorParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // Margins are given in dp and converted with density: at density 2.0 they come to 24 px
        // bottom and 48 px right.
        indicatorParams.bottomMargin = (int) (12 * density);
        indicatorParams.rightMargin = (int) (24 * density);
        indicator.setLayoutParams(indicatorParams);

        LinearLayout.LayoutParams ivUpdateParams = (LinearLayout.LayoutParams) ivUpdate.getLayoutParams();
        // Keeps the upgrade image at a 1080:210 width-to-height ratio against the screen width: a
        // 720 px screen gives 720 * 210 / 1080 = 140 px.
        ivUpdateParams.height = (int) (screenWidth * 210 / 1080f);
        ivUpdate.setLayoutParams(ivUpdateParams);

        lvList.setLastUpdateTimeTag("HomeFragment");
    }

    private void initData() {
        homeAdapter = new HomepageAdapter(getActivity());
        lvList.setAdapter(homeAdapter);
    }

    private void initListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // onFinish carries an isCache flag. Cached and fresh results are both bound, so
                // the screen can fill from the cache first, but only a non-cached result ends the
                // refresh animation.
                CC.getHomepage(new SimpleListenerV2<HomepageInfo>() {
                    @Override
                    public void onFinish(HomepageInfo homepageInfo, boolean isCache) {
                        // A cached result leaves the refresh indicator running, so that a later
                        // fresh result or an error is what closes it.
                        if(!isCache) {
                            lvList.onRefreshComplete();
                        }
                        // The response can arrive after the fragment has left its activity; the
                        // result is then dropped without binding.
                        if(getActivity() == null) return ;
                        HomeFragment.this.homepageInfo = homepageInfo;
                        bindData();
                    }

                    @Override
                    public void onError(String message) {
                        lvList.onRefreshComplete();
                        // The message is shown as a long toast only while the fragment still has
                        // an activity.
                        if(getActivity() == null) return ;
                        ToastUtil.showLongToast(getActivity(), message);
                    }

                    @Override
                    public void onError() {
                        // The variant without a message reveals llError, and a tap on it starts
                        // another refresh.
                        lvList.onRefreshComplete();
                        llError.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        ivUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no logged-in account, a dialog offers a login whose OK button opens
                // LoginActivity. With an account, the page from CC.getRegisterUpgradeUrl opens in
                // WebActivity.
                Account account = AccountManager.getInstance().getAccount();
                if( account == null) {
                    // 要求登录
                    NiftyDialog.newInstance(getActivity())
                            .withMessage("登录后可实现一键报名，免去填写表单的烦恼")
                            .withBtnOKText("登录")
                            .withBtnCancleText("取消")
                            .withBtnOkClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoginActivity.showActivity(getActivity(), -1);
                                }
                            })
                            .show();
                }else{
                    WebActivity.showActivity(getActivity(), CC.getRegisterUpgradeUrl(), "认证升级");
                }
            }
        });
        // The ticker and the three count blocks all open the same DynamicActivity.
        llFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicActivity.showActivity(getActivity());
            }
        });
        llOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicActivity.showActivity(getActivity());
            }
        });
        llMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicActivity.showActivity(getActivity());
            }
        });
        llContracts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicActivity.showActivity(getActivity());
            }
        });
        llError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a new refresh through the listener above and hides the error view until
                // another message-less error shows it again.
                lvList.setRefreshing();
                llError.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Advances the banner pager one page every 7 seconds and reposts itself until removed;
     * startFlip schedules it only when there are at least two banners.
     */
    private Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if (loopPager != null) {
                int page = loopPager.getCurrentItem() + 1;
                loopPager.setCurrentItem(page);
                timeHandler.postDelayed(loopTask, 7 * 1000);
            }
        }
    };

    /**
     * Writes a pair of dynamics into the FlipLayout's hidden next view, flips to it and reposts
     * itself after 3 seconds. With four dynamics, index 0 shows entries 0 and 1 and becomes 2.
     * Since 2 is not above 4 - 2, the next run shows 2 and 3, and index becomes 4, which wraps to
     * 0.
     */
    private Runnable flipTask = new Runnable(){
        @Override
        public void run() {
            // The pair read below needs index + 1 to exist, so a null list or one with fewer than
            // two entries stops the chain without reposting.
            if(homepageInfo.dynamics == null || homepageInfo.dynamics.size() <= 1) return;
            // 显示下一屏
            View view = flipLayout.getNextView();
            TextView tv1 = (TextView) view.findViewById(R.id.text1);
            TextView tv2 = (TextView) view.findViewById(R.id.text2);

            HomepageInfo.Dynamic info = homepageInfo.dynamics.get(index);
            // index + 1 stays in range because bindData makes the count even, and index stays even
            // and at most size - 2.
            HomepageInfo.Dynamic nextInfo = homepageInfo.dynamics.get(index + 1);
            tv1.setText(Html.fromHtml("恭喜" + info.city +
                    "<font color='#333333'>  " + info.chiefName + "  </font>工长" + info.tips));
            // A null city marks the padding entry added by bindData.
            tv2.setText(nextInfo.city == null ? "" : Html.fromHtml("恭喜" + nextInfo.city +
                    "<font color='#333333'>  " + nextInfo.chiefName + "  </font>工长" + nextInfo.tips));
            flipLayout.showNext();

            if(homepageInfo.dynamics.size() > 1) {
                timeHandler.postDelayed(flipTask, 3 * 1000);
            }

            index += 2;

            // With exactly two entries, index goes from 0 to 2, and 2 > 0 wraps it back, so the
            // same pair is shown on every flip.
            if(index > homepageInfo.dynamics.size() - 2){
                index = 0;
            }
        }
    };

    /**
     * getItem turns the looping pager's position into a banner index with
     * LoopViewPager.toRealPosition before building a LoopImageFragment for that banner.
     */
    public class LoopPagerAdapter extends FragmentPagerAdapter {
        ArrayList<HomepageInfo.BannerInfo> banners;
        public LoopPagerAdapter(FragmentManager fm, ArrayList<HomepageInfo.BannerInfo> banners) {
            super(fm);
            this.banners = banners;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return banners.get(position).title;
        }

        @Override
        public int getCount() {
            return banners == null ? 0 : banners.size();
        }

        @Override
        public Fragment getItem(int position) {
            position = LoopViewPager.toRealPosition(position, getCount());
            return LoopImageFragment.newInstance(banners.get(position));
        }
    }

    /**
     * Null until the first onFinish. startFlip checks for that, while bindData and flipTask expect
     * it to be set.
     */
    private HomepageInfo homepageInfo;
    /**
     * Called for every result, cached or fresh. Two or more banners get a new LoopPagerAdapter and
     * a visible indicator, and exactly one banner shows as a static image with its own click
     * handler. An empty or null banner list leaves the banner views as they were.
     */
    public void bindData() {
        if(homepageInfo.banners != null && homepageInfo.banners.size() > 0){
            if(homepageInfo.banners.size() > 1) {
                // Banner pages are fragments nested in this fragment, so they go through the child
                // fragment manager.
                loopAdapter = new LoopPagerAdapter(getChildFragmentManager(), homepageInfo.banners);
                loopPager.setAdapter(loopAdapter);
                indicator.setViewPager(loopPager);
                loopPager.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.VISIBLE);
                ivLoop.setVisibility(View.GONE);
                indicator.requestLayout();
            }else{
                loopPager.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                ivLoop.setVisibility(View.VISIBLE);
                final HomepageInfo.BannerInfo banner = homepageInfo.banners.get(0);
                ImageLoader.load(banner.picUrl).loading(R.drawable.banner_loading).in(ivLoop);
                ivLoop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The banner type must equal one of the two constants; any other type,
                        // null included, does nothing.
                        if("preview".equals(banner.type)) {
                            WebActivity.showActivity(getActivity(), banner.link, banner.title);
                        }else if("scramble_type".equals(banner.type)){
                            GrabWorkActivity.showActivity(getActivity(), banner.link, banner.title, banner.scrambleId);
                        }
                    }
                });
            }
        }

        if(homepageInfo.dynamics != null && homepageInfo.dynamics.size() > 0) {
            // An odd count gets one empty Dynamic appended, so that every flip reads a pair of
            // entries; the empty one shows as an empty second line.
            if (homepageInfo.dynamics.size() % 2 == 1) {
                homepageInfo.dynamics.add(new HomepageInfo.Dynamic());
            }

            // Each new list restarts the ticker from its first pair, since the old index may lie
            // past the end of the new list.
            index = 0;

            llFlip.setVisibility(View.VISIBLE);
        }else{
            llFlip.setVisibility(View.GONE);
        }

        // startFlip removes any pending loopTask and flipTask before posting, so binding again
        // does not leave two chains of the same task running.
        startFlip();

        homeAdapter.setData(homepageInfo.recruit, homepageInfo.cooperation, homepageInfo.recreation, homepageInfo.quoteTip);

        // Only the number and its unit sit inside the coloured font tag; the label after them
        // keeps the default colour.
        tvOrderCount.setText(Html.fromHtml("<font color='#ff9000'>" + homepageInfo.ownerCount + "名" + "</font>业主"));
        tvMeasureCount.setText(Html.fromHtml("<font color='#fb827a'>" + homepageInfo.orderCount + "次" + "</font>量房机会"));
        tvContractsCount.setText(Html.fromHtml("<font color='#60b7e7'>" + homepageInfo.contractCount + "份" + "</font>合同"));
    }

    private void startFlip(){
        if(homepageInfo != null){
            // The first banner advance waits the full 7 seconds, while the ticker's first flip is
            // posted at once.
            if(homepageInfo.banners != null && homepageInfo.banners.size() > 1) {
                timeHandler.removeCallbacks(loopTask);
                timeHandler.postDelayed(loopTask, 7 * 1000);
            }
            if(homepageInfo.dynamics != null && homepageInfo.dynamics.size() > 0) {
                timeHandler.removeCallbacks(flipTask);
                timeHandler.post(flipTask);
            }
        }
    }

    private LoopPagerAdapter loopAdapter;
}
