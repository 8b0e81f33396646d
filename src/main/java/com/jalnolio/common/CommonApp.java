/*
 * Application that sets up the app utilities at startup and, when a saved account exists, starts
 * the chat engine and hooks notifications onto it. It also tracks screens: setCurrentActivity
 * records the current one and caches a weak reference keyed by hash code, and hasOtherActivity
 * scans that cache for any other screen that is still alive and not finishing.
 */
package com.jalnolio.common;

import android.app.Activity;
import android.app.Application;

import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.NotifyManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.hive.util.App;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonApp extends Application {

	private Map<Integer, WeakReference<Activity>> mCacheActivities;
	private Activity mCurrentActivity;

	
	@Override
	public void onCreate() {
		super.onCreate();
		mCacheActivities = new LinkedHashMap<Integer, WeakReference<Activity>>();
		App.init(this);
		// 已保存账号启动时，连接聊天并接收通知
		Account account = AccountManager.getInstance().getAccount();
		if (account != null) {
			IMEngine.start(false, account.id, account.ucode, account.picurl, account.name);
			NotifyManager.INSTANCE.registerOnIM();
		}
	}

	public synchronized void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
		// Weak references let closed activities be collected; entries are never removed, so
		// cleared references remain and are skipped by the null check below.
		mCacheActivities.put(activity.hashCode(), new WeakReference<Activity>(activity));
	}

	/** Whether a screen other than the current one is still open. */
	public synchronized boolean hasOtherActivity() {
		for (WeakReference<Activity> ref : mCacheActivities.values()) {
			Activity activity = ref.get();
			if (activity != null && activity != mCurrentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
				return true;
			}
		}
		return false;
	}

	
}
