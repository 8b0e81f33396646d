/*
 * Callback pair for a single result or an error message.
 */
package com.jalnolio.common;

public interface SimpleListener<T> {

    void onFinish(T content);

    void onError(String error);
}
