// Stand-in for the sunny HTTP library's Callback: how a download reports its end.
package com.sunny.net;

public interface Callback {

    interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }
}
