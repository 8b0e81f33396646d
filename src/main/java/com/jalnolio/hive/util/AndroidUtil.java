/*
 * Gathers static helpers for screens and the device: showing and hiding the soft keyboard,
 * dropping repeated clicks, opening the wireless settings, and reading the device id, the channel
 * from the manifest meta-data, the Wi-Fi MAC address and the installed packages. The click check
 * shares one map of last click times, guarded by the class lock; the other methods keep no state.
 */
package com.jalnolio.hive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

public class AndroidUtil {

    /**
     * One entry per distinct id; entries are never removed.
     */
    private static final Map<Integer, Long> lastClicks = new HashMap<Integer, Long>();

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** True when the same view was clicked less than the given time ago: the click is to be ignored. */
    public static synchronized boolean checkClick(int id, long intervalMs) {
        long now = System.currentTimeMillis();
        // Records this click before comparing it. With 500 ms and clicks at 0, 400 and 800, the
        // second and third are both ignored, because each is measured from the click before it.
        Long last = lastClicks.put(id, now);
        return last != null && now - last < intervalMs;
    }

    public static void startActivitySettingWireless(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Needed when the context is not an Activity, since starting an activity from outside one
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static String getIMEI(Context context) {
        // Reads the Android ID setting, not a hardware IMEI, and gives an empty string when the
        // setting is missing.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getChannel() {
        try {
            Context context = App.getContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Reached when the meta-data or the key is missing or the package is not found.
        return "";
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing service, connection info or address each gives an empty string.
        String mac = wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    /** The first installed package whose name contains one of the keywords, or null. */
    public static PackageInfo getAllApps(String... keywords) {
        // Checks packages in the package manager's order and returns the first match; with no
        // keywords it returns null.
        for (PackageInfo info : App.getContext().getPackageManager().getInstalledPackages(0)) {
            for (String keyword : keywords) {
                if (info.packageName.contains(keyword)) return info;
            }
        }
        return null;
    }
}
