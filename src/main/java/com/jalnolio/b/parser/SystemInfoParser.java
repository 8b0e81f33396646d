package com.jalnolio.b.parser;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoParser extends SimpleParser<Bundle> {

	@Override
	public Bundle parseJSON(final JSONObject json) throws JSONException {
		Bundle line = null;
		// Returns null when "result" is 0.
		if (super.invalidateResponse(json)) {
			line = new Bundle();
			JSONObject data = json.getJSONObject("data");
			line.putString("latest_ver", data.getString("ver"));
			// "current_ver" is stored as an int while "latest_ver" stays a string, so callers
			// cannot compare them directly.
			line.putInt("current_ver", data.getInt("cver"));
			line.putString("download_url", data.getString("download"));
			line.putString("descriptions", data.getString("body"));
			// Only "tel" and "title" may be missing; every other key is required and throws
			// JSONException when absent.
			line.putString("tel", data.optString("tel"));
			line.putString("title", data.optString("title"));
			line.putBoolean("force_update", data.getBoolean("force_update"));
		}
		return line;
	}

}
