package com.jalnolio.b.parser;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageParser extends SimpleParser<Bundle> {

	@Override
	public Bundle parseJSON(JSONObject json) throws JSONException {
		Bundle line = null;
		// Returns null when "result" is 0; a missing "result" throws instead.
		if (super.invalidateResponse(json)) {
			JSONObject data = json.getJSONObject("data");
			line = new Bundle();
			// Only "type" and "button1" are required; the other buttons become empty strings when
			// absent.
			line.putInt("type", data.getInt("type"));
			line.putString("button1", data.getString("button1"));
			line.putString("button2", data.optString("button2"));
			line.putString("button3", data.optString("button3"));
			line.putString("button4", data.optString("button4"));
		}
		return line;
	}

}
