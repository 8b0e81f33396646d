/*
 * Callback receiving two lists from one operation, or an error string.
 */
package com.jalnolio.b.manager;

import java.util.ArrayList;

public interface ChatListListener<T> {

	void onFinish(ArrayList<T> results, ArrayList<T> messages);

	void onError(String error);
}
