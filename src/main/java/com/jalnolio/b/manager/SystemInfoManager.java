/*
 * Asks the server for system info and reports through UpgradeListener whether a newer app build
 * exists. checkUpgrade sends the installed version code, and the reply's cver decides between
 * onUpgrade and onError. The same reply sets the cached support number and the hasNewVersion flag
 * that getTel and hasNewVersion return.
 */
package com.jalnolio.b.manager;

import android.os.Handler;
import android.os.Looper;

import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.hive.util.App;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoManager extends AbstractManager {
    private static SystemInfoManager INSTANCE;
    String tel;
    boolean hasNewVersion = false;
    /**
     * Posts network-error callbacks to the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    SystemInfoManager() {
    }

    public static SystemInfoManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SystemInfoManager();
        }
        return INSTANCE;
    }

    /**
     * Null until a checkUpgrade reply has set it.
     */
    public String getTel() {
        return tel;
    }

    public boolean hasNewVersion() {
        return hasNewVersion;
    }

    public void checkUpgrade(int timeout, final UpgradeListener listener) {
        TaskUtil.newTask(Protocols.requestSystemInfo("2", "2", String.valueOf(App.getVersionCode())), timeout, new TaskUtil.Listener() {
            @Override
            public void onFinish(JSONObject jsonObject) {
                try {
                    // A missing reply or a result of 0 counts as a failure with an empty message.
                    if (jsonObject == null || jsonObject.getInt("result") == 0) {
                        listener.onError("");
                        hasNewVersion = false;
                    } else {
                        JSONObject object = jsonObject.getJSONObject("data");
                        int productVersionCode = object.getInt("cver");
                        // tel changes only when the reply has data with a cver; failures keep the
                        // earlier value.
                        tel = object.optString("tel");
                        // Example: with installed version 12, cver 13 gives onUpgrade, and cver 12
                        // or lower gives onError with a fixed message.
                        if (productVersionCode > App.getVersionCode()) {
                            hasNewVersion = true;
                            // download and body are required, title is optional and force_update
                            // defaults to false. A missing required key throws and ends in the
                            // catch below.
                            listener.onUpgrade(object.getString("download"), object.optString("title"), object.getString("body"), object.optBoolean("force_update", false));
                        } else {
                            listener.onError("已是最新版本");
                            hasNewVersion = false;
                        }
                    }
                } catch (JSONException e) {
                    listener.onError("");
                    hasNewVersion = false;
                }
            }

            @Override
            public void onNetworkError(final boolean timeout) {
                // Unlike onFinish, this path switches to the main looper before calling the
                // listener.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(errorMessage(timeout));
                        }
                    }
                });
            }
        });
    }

    public interface UpgradeListener {
        /**
         * needUpdate carries the reply's force_update flag.
         */
        void onUpgrade(String downloadUrl, String title, String msg, boolean needUpdate);

        void onError(String warning);
    }
}
