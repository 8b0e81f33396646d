/*
 * Maps a version-check response into a Bundle with the latest and current version, download link,
 * description, optional phone and title, and a force-update flag. A zero result flag gives null.
 */
package com.jalnolio.b.parser;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoParser extends SimpleParser<Bundle> {

	@Override
	public Bundle parseJSON(final JSONObject json) throws JSONException {
		Bundle bundle = null;
		if (super.isValidResponse(json)) {
			bundle = new Bundle();
			JSONObject data = json.getJSONObject("data");
			bundle.putString("latest_ver", data.getString("ver"));
			// latest_ver is stored as a string while current_ver is stored as an int, and the two
			// are not compared here.
			bundle.putInt("current_ver", data.getInt("cver"));
			bundle.putString("download_url", data.getString("download"));
			bundle.putString("descriptions", data.getString("body"));
			bundle.putString("tel", data.optString("tel"));
			bundle.putString("title", data.optString("title"));
			// getBoolean also accepts the strings true and false, and it throws if force_update is
			// missing.
			bundle.putBoolean("force_update", data.getBoolean("force_update"));
		}
		return bundle;
	}

}
