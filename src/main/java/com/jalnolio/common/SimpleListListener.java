/*
 * Callback pair for a list result or an error message.
 */
package com.jalnolio.common;

import java.util.ArrayList;

public interface SimpleListListener<T> {

    public void onFinish(ArrayList<T> list);

    public void onError(String error);
}
