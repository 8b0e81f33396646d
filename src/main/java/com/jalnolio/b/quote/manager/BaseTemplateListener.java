package com.jalnolio.b.quote.manager;

import com.jalnolio.b.quote.model.TemplateDetail;

/**
 * The general listener for template data manipulation.
 */
public interface BaseTemplateListener {

	/**
	 * Receives the resulting detail together with the template's note.
	 */
	void onFinish(TemplateDetail detail, String note);

	void onError(String message);
}
