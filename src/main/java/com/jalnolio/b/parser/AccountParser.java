/*
 * Turns a login-style JSON response into an Account when its result flag is non-zero, copying user
 * fields from its data object, and returns null otherwise.
 */
package com.jalnolio.b.parser;

import com.jalnolio.b.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountParser extends SimpleParser<Account> {

	@Override
	public Account parseJSON(JSONObject json) throws JSONException {
		Account account = null;
		if (super.isValidResponse(json)) {
			account = new Account();
			JSONObject data = json.optJSONObject("data");
			account.id = data.getString("userid");
			account.name = data.getString("name");
			account.ucode = data.getString("ucode");
			account.face = Account.Face.valueOf(data.optInt("usertype"));
			account.picurl = data.optString("picurl");
			account.phone = data.optString("tel");
			// Keeps the whole raw response as text, not just the data object.
			account.json = json.toString();
		}
		return account;
	}

}
