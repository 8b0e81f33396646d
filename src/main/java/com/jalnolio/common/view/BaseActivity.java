/*
 * Base activity that records the running activity in App, reports page start, end, resume and
 * pause to the Umeng MobclickAgent, and tracks a coarse lifecycle state in activityState.
 * Subclasses supply initWidget, initData and initListener. They also get helpers for screen
 * orientation, full screen and swapping fragments through the support FragmentManager, whose back
 * stack addFragment fills and popBackStack empties.
 */
package com.jalnolio.common.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.jalnolio.hive.util.App;
import com.umeng.analytics.MobclickAgent;

/**
 * ClassName: BaseActivity.java <br/>
 * Function: 条状的activity的基类 <br/>
 */
public abstract class BaseActivity extends FragmentActivity {
    public enum ScreenOrientation {
        VERTICAL, HORIZONTAL, AUTO
    }

    public enum ActivityState {
        RESUME, PAUSE, STOP, DESTROY,
    }

    /**
     * Starts at DESTROY, and only onResume, onPause, onStop and onDestroy change it, so a freshly
     * created activity reads DESTROY until its first onResume.
     */
    public ActivityState activityState = ActivityState.DESTROY;

    @Override
    protected void onStart() {
        super.onStart();
        // Set here as well as in onCreate, so an activity brought back to the front, which gets
        // onStart without a new onCreate, becomes current again.
        App.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(BaseActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
        activityState = ActivityState.RESUME;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The name matches the one given to onPageStart in onResume, so every page start is paired
        // with an end.
        MobclickAgent.onPageEnd(BaseActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
        activityState = ActivityState.PAUSE;
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityState = ActivityState.STOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityState = ActivityState.DESTROY;
    }

    /**
     * 初始化控件.
     */
    public abstract void initWidget();

    /**
     * 初始化数据.
     */
    public abstract void initData();

    /**
     * 初始化监听.
     */
    public abstract void initListener();

    /**
     * 设置屏幕方向
     */
    public void setScreenOrientation(ScreenOrientation orientation) {
        // Switching on a null orientation throws NullPointerException; AUTO maps to
        // SCREEN_ORIENTATION_USER rather than a fixed orientation.
        switch (orientation) {
            case HORIZONTAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case VERTICAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case AUTO:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;

            default:
                break;
        }
    }

    /**
     * 全屏
     */
    public void setFullScreen() {
        // Passing the flag as both value and mask turns on only FLAG_FULLSCREEN and leaves the
        // other window flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 添加一个fragment（替换容器中的内容）
     *
     * @param containerId 容器id
     * @param fragment 要显示的fragment
     * @param isAddToBackStack 是否加入回退栈
     */
    public void addFragment(int containerId, Fragment fragment, boolean isAddToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes every fragment currently in containerId before adding this one; with
        // isAddToBackStack the step is recorded under an empty name, so popBackStack can undo it.
        ft.replace(containerId, fragment);
        if (isAddToBackStack) {
            ft.addToBackStack("");
        }
        ft.commit();
    }

    /**
     * 退出fragment 返回true 表示可以返回
     *
     * @return 回退栈中有fragment并已退出时为true
     */
    public boolean popBackStack() {
        boolean popped = false;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            popped = true;
            // The pop runs asynchronously, so the result only says an entry existed when this was
            // called.
            fm.popBackStack();
        }
        return popped;
    }

}
