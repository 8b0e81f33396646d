package com.jalnolio.common;

import android.app.Activity;
import android.app.Application;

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
		
	}

	
}
