package com.jalnolio.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The base of the managers: every result reaches its listener on the main thread, and a null
 * listener is skipped.
 */
public class AbstractManager {

    protected Handler handler = new Handler(Looper.getMainLooper());

    protected String errorMessage(boolean isTimeout) {
        return isTimeout ? "网络连接超时，请稍后重试" : "网络连接失败，请检查网络";
    }

    private static String message(JSONObject json) {
        return json == null ? "" : json.optString("message");
    }

    protected <T> void handleSuccess(final SimpleListener<T> listener, final T content) {
        if (listener != null) handler.post(() -> listener.onFinish(content));
    }

    protected <T> void handleSuccess(final SimpleListListener<T> listener, final ArrayList<T> list) {
        if (listener != null) handler.post(() -> listener.onFinish(list));
    }

    protected <T> void handleSuccess(final SimpleListenerV2<T> listener, final T content, final boolean isFromLocalCache) {
        if (listener != null) handler.post(() -> listener.onFinish(content, isFromLocalCache));
    }

    protected void handleError(final SimpleListener<?> listener, final String error) {
        if (listener != null) handler.post(() -> listener.onError(error));
    }

    protected void handleError(SimpleListener<?> listener, JSONObject json) {
        handleError(listener, message(json));
    }

    protected void handleError(SimpleListener<?> listener, boolean isTimeout) {
        handleError(listener, errorMessage(isTimeout));
    }

    protected void handleError(final SimpleListListener<?> listener, final String error) {
        if (listener != null) handler.post(() -> listener.onError(error));
    }

    protected void handleError(SimpleListListener<?> listener, JSONObject json) {
        handleError(listener, message(json));
    }

    protected void handleError(SimpleListListener<?> listener, boolean isTimeout) {
        handleError(listener, errorMessage(isTimeout));
    }

    protected void handleError(final SimpleListenerV2<?> listener) {
        if (listener != null) handler.post(() -> listener.onError());
    }

    protected void handleError(final SimpleListenerV2<?> listener, final String error) {
        if (listener != null) handler.post(() -> listener.onError(error));
    }

    protected void handleError(SimpleListenerV2<?> listener, JSONObject json) {
        handleError(listener, message(json));
    }

    protected void handleError(SimpleListenerV2<?> listener, boolean isTimeout) {
        handleError(listener, errorMessage(isTimeout));
    }
}
