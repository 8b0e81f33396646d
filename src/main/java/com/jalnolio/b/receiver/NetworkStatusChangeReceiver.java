/*
 * On every broadcast it receives, checks connectivity through HttpUtil and calls one of the
 * listener's two methods; it keeps no previous state, so repeated broadcasts repeat the callback.
 */
package com.jalnolio.b.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sunny.HttpUtil;

/**
 * Tells its listener whether the network is there each time connectivity changes.
 */
public class NetworkStatusChangeReceiver extends BroadcastReceiver {

    public interface NetworkStatusListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    private final NetworkStatusListener listener;

    /**
     * Must not be null, since onReceive calls it without a check.
     */
    public NetworkStatusChangeReceiver(NetworkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HttpUtil.isNetworkConnected(context)) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkUnavailable();
        }
    }
}
