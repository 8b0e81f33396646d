// Stand-in for Umeng analytics' AnalyticsConfig: analytics is not rebuilt, so it does nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void setChannel(String channel) {
    }
}
