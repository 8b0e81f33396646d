package com.jalnolio.b.parser;

import com.jalnolio.b.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountParser extends SimpleParser<Account> {

	@Override
	public Account parseJSON(JSONObject json) throws JSONException {
		// Stays null unless the response carries a nonzero "result", so callers must handle a null
		// account.
		Account line = null;
		if (super.invalidateResponse(json)) {
			line = new Account();
			// optJSONObject returns null when "data" is missing, which makes the next getString
			// throw NullPointerException rather than JSONException.
			JSONObject data = json.optJSONObject("data");
			line.id = data.getString("userid");
			line.name = data.getString("name");
			line.ucode = data.getString("ucode");
			line.face = Account.Face.valueOf(data.optInt("usertype"));
			line.picurl = data.optString("picurl");
			line.phone = data.optString("tel");
			// Keeps the whole response text, not just the "data" object.
			line.json = json.toString();
		}
		return line;
	}

}
