package com.jalnolio.hive.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnolio.common.CommonApp;

/**
 * The application's context and state: its screens (kept by CommonApp), its version and the city
 * of this session.
 */
public class App {

    /**
     * Set by init before any other call. The casts below need it to be the CommonApp instance.
     */
    private static Context context;
    private static boolean loginPage;
    private static String cityName = "";
    private static String cityCode = "";

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setCurrentActivity(Activity activity) {
        ((CommonApp) context).setCurrentActivity(activity);
    }

    /** Whether another screen of the app is still open beside the current one. */
    public static boolean isAppRun() {
        return ((CommonApp) context).hasOtherActivity();
    }

    public static void setIsLoginPage(boolean isLoginPage) {
        loginPage = isLoginPage;
    }

    public static boolean isLoginPage() {
        return loginPage;
    }

    private static PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty PackageInfo: version code 0 and version name null.
            return new PackageInfo();
        }
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static String getAppKey() {
        return "jalnolio_b";
    }

    /** "ccc" is the customers' app; this is the foremen's. */
    public static String getClientType() {
        return "bbb";
    }

    public static String getSession() {
        return "";
    }

    public static void setSessionCity(String name, String code) {
        // null is stored as "", so the getters never return null.
        cityName = name == null ? "" : name;
        cityCode = code == null ? "" : code;
    }

    public static String getCityName() {
        return cityName;
    }

    public static String getCityCode() {
        return cityCode;
    }
}
