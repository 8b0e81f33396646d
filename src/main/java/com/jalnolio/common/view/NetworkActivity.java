/*
 * Base activity that puts a loading layer or an error layer into a container chosen by the
 * subclass through getContainerId, and clears them with removeAll. The layers are looked up by
 * tag, so an existing instance is reused instead of creating a new one, and a tap on the error
 * layer runs the subclass's onRefresh.
 */
package com.jalnolio.common.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * ClassName: NetworkActivity.java <br/>
 * Function: 可显示加载层和出错层的activity基类 <br/>
 */
public abstract class NetworkActivity extends BaseActivity implements NetworkErrorClickListener {

    public static final String LOAD_ERROR_TAG = "loadError";
    public static final String LOADING_TAG = "loading";

    /**
     * 移除所有的loading层和error层
     */
    public void removeAll() {
        // Both layers go in one transaction, which is committed even when neither is found.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment loadingFragment = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (loadingFragment != null) {
            ft.remove(loadingFragment);
        }

        Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(LOAD_ERROR_TAG);
        if (errorFragment != null) {
            ft.remove(errorFragment);
        }

        ft.commit();
    }

    public void showLoading() {
        // A container id of zero or less turns this and showLoadError into no-ops.
        if (getContainerId() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment loadingFragment = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);

            if (loadingFragment == null) {
                loadingFragment = LoadingFragment.newInstance();
            }
            // replace removes whatever the container holds, including the error layer or content,
            // and the tag lets later calls find this one.
            ft.replace(getContainerId(), loadingFragment, LOADING_TAG);
            ft.commit();
        }
    }

    public void showLoadError() {
        if (getContainerId() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(LOAD_ERROR_TAG);

            if (errorFragment == null) {
                errorFragment = LoadErrorFragment.newInstance();
            }

            ft.replace(getContainerId(), errorFragment, LOAD_ERROR_TAG);
            ft.commit();
        }
    }

    public abstract int getContainerId();

    public abstract void onRefresh();

    @Override
    public void onNetworkErrorClick() {
        onRefresh();
    }

}
