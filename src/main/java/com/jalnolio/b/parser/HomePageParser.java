/*
 * Reads a home page response into a Bundle holding an int type and up to four button labels, or
 * returns null when the result flag is zero.
 */
package com.jalnolio.b.parser;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageParser extends SimpleParser<Bundle> {

	@Override
	public Bundle parseJSON(JSONObject json) throws JSONException {
		Bundle bundle = null;
		if (super.isValidResponse(json)) {
			JSONObject data = json.getJSONObject("data");
			bundle = new Bundle();
			bundle.putInt("type", data.getInt("type"));
			// button1 is required and throws JSONException if absent, while the other three labels
			// default to an empty string.
			bundle.putString("button1", data.getString("button1"));
			bundle.putString("button2", data.optString("button2"));
			bundle.putString("button3", data.optString("button3"));
			bundle.putString("button4", data.optString("button4"));
		}
		return bundle;
	}

}
