/*
 * Callback pair whose error carries a message plus an integer return code.
 */
package com.jalnolio.common;

public interface SimpleListenerV3<T> {

    void onFinish(T content);

    void onError(String error, int returnCode);
}
