package com.jalnolio.b.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleParser<T> {

	/**
	 * Return the resolved data container.
	 */
	public abstract T parseJSON(final JSONObject json) throws JSONException;

	/**
	 * Return whether the json data is valid.
	 */
	public boolean isValidResponse(final JSONObject json) throws JSONException {
		return (json != null && json.getInt("result") != 0);
	}

	/**
	 * Return whether the json array data is valid.
	 */
	public boolean isValidResponse(final JSONArray json) throws JSONException {
		return (json != null && json.length() > 0);
	}

}
