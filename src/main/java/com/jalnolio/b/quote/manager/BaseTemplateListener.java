package com.jalnolio.b.quote.manager;

import com.jalnolio.b.quote.model.TemplateDetail;

/**
 * The general listener for template data manipulation.
 */
public interface BaseTemplateListener {

	/**
	 * Receives the resulting detail together with a message.
	 */
	void onFinish(TemplateDetail buffer, String message);

	void onError(String message);
}
