/*
 * Result callback with a cache flag, plus error overloads with and without a message.
 */
package com.jalnolio.common;

public interface SimpleListenerV2<T> {

    void onFinish(T content, boolean isFromLocalCache);

    void onError(String error);

    void onError();
}
