/*
 * Keeps the logged-in Account in memory and in the "AccountInfo" shared preferences, and sends the
 * account-related server requests. login saves the parsed account under accountLock before putting
 * it in the field. It then resets CC's per-user state and starts IMEngine with the new identity.
 * logout clears both copies and stops IM. getAccount lazily reloads the stored JSON, and getUCode
 * and getChatID go through it, so they return "" until an account exists.
 */
package com.jalnolio.b.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.jalnolio.b.model.Account;
import com.jalnolio.b.parser.AllParser;
import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理类
 */
public class AccountManager extends AbstractManager {

	/**
	 * Held while login writes the account to preferences and while getAccount reloads it, so a
	 * reload can't interleave with a save.
	 */
	private ReentrantLock accountLock = new ReentrantLock();
	private static AccountManager INSTANCE;
	private Account account;

	/**
	 * Creates the single instance on first call; every later caller shares the same account field.
	 */
	public static AccountManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AccountManager();
		}
		return INSTANCE;
	}

	/**
	 * Sends the device IMEI with the credentials. A success reply without "data", or one whose
	 * account can't be saved, is still reported as an error.
	 */
	public void login(String username, String password, final SimpleListener<Account> listener) {
		TaskUtil.newTask(Protocols.login(AndroidUtil.getIMEI(App.getContext()), username, password), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					JSONObject dataJO = jsonObject.optJSONObject("data");
					boolean saved = false;
					if (dataJO != null) {
						Account tmpAccount = AllParser.parserAccount(dataJO);
						accountLock.lock();
						try {
							// The field is assigned only after the preferences commit succeeds, so
							// memory holds only an account that was persisted.
							if (saveAccount(tmpAccount)) {
								account = tmpAccount;
								saved = true;
							}
						} finally {
							accountLock.unlock();
						}
					}
					if (!saved) {
						handleError(listener, jsonObject);
						return;
					}
					//切换用户之前，重置相关环境和数据
					CC.reset();
					// Reaching here means dataJO was non-null, because saved is set only inside
					// that branch; server_time becomes IM's starting offset, 0 if absent.
					IMEngine.setLastOffset(dataJO==null?0:dataJO.optLong("server_time"));
					IMEngine.start(false, account.id, account.ucode, account.picurl, account.name);
					NotifyManager.INSTANCE.registerOnIM();
					handleSuccess(listener, account);
				} else {
					handleError(listener, jsonObject);
				}
			}

			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}
		});
	}

	/**
	 * 发送验证码
	 */
	public void sendVerification(String tel, final SimpleListener<String> listener) {
		TaskUtil.newTask(Protocols.sendVerification(tel), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					handleSuccess(listener, result.optString("message"));
				} else {
					handleError(listener, result);
				}
			}

			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}
		});
	}

	/**
	 * 提交验证码
	 */
	public void submitVerification(String tel, String verificationCode, final SimpleListener<String> listener) {
		TaskUtil.newTask(Protocols.submitVerification(tel, verificationCode), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					handleSuccess(listener, result.optString("message"));
				} else {
					handleError(listener, result);
				}
			}

			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}
		});
	}

	/**
	 *设置密码
	 */
	public void setPassword(String tel, String code, String newPwd, final SimpleListener<String> listener) {
		TaskUtil.newTask(Protocols.setPassword(tel, code, newPwd), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					handleSuccess(listener, result.optString("message"));
				} else {
					handleError(listener, result);
				}
			}

			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}
		});
	}
	/**
	 * 修改密码
	 */
	public void modify(String oldPwd, String newPwd, final SimpleListener<Integer> listener) {
		String ucode= getUCode();
		TaskUtil.newTask(Protocols.modifyPassword(ucode, oldPwd, newPwd),new TaskUtil.Listener() {
			
			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}
			
			@Override
			public void onFinish(JSONObject result) {
				if (result != null) {
					try {
						// getInt throws when "result" is missing or not numeric, which lands in
						// the catch and reports an error. Only code 1 with a listener counts as
						// success, and a null reply calls neither.
						int code = result.getInt("result");
						if (code == 1 && listener != null) {
							handleSuccess(listener, code);
						} else {
							handleError(listener, result);
						}
					} catch (JSONException e) {
						handleError(listener, result);
					}
				}
			}
		});
	}

	/**
	 * Returns false for a null account or empty json; otherwise returns commit's result, which
	 * writes synchronously and tells whether the write succeeded.
	 */
	public boolean saveAccount(Account account) {
		if (account == null || TextUtils.isEmpty(account.json)) {
			return false;
		}
		return App.getContext()
				.getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE).edit()
				.putString("Account", account.json).commit();
	}

	public boolean saveAccountName(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		return App.getContext().getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE)
				.edit().putString("AccountName", name).commit();
	}

	public String getAccountName() {
		return App.getContext()
				.getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE)
				.getString("AccountName", "");
	}

	/**
	 * With nothing stored, the empty string fails to parse, the exception is swallowed and null is
	 * returned; the next call tries again.
	 */
	public Account getAccount() {
		if(account==null){
			accountLock.lock();
			try {
				String jsonString = App.getContext().getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE).getString("Account", "");
				try {
					account = AllParser.parserAccount(new JSONObject(jsonString));
				} catch (Exception e) {}
			} finally {
				accountLock.unlock();
			}
		}
		return account;
	}
	
	public String getUCode() {
		this.getAccount();
		return account==null?"":account.ucode;
	}

	public String getChatID() {
		this.getAccount();
		return account == null ? "" : account.id;
	}

	public void logout() {
		// Only the in-memory field is checked, so stored JSON and IM are cleared only if the
		// account was loaded or logged in during this process.
		if (account != null) {
			account = null;
			App.getContext()
					.getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE)
					.edit().putString("Account", "").commit();
			IMEngine.end();
			NotifyManager.INSTANCE.unRegisterOnIM();
		}
	}

	/**
	 * 把Account转化成json
	 *
	 * @param account
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getJSON(Account account) throws JSONException {
		// Starts from the stored raw JSON so its other keys survive, then overwrites userid,
		// ucode, picurl, name and tel (from phone) with the object's fields.
		JSONObject obj = new JSONObject(account.json);
		obj.put("userid", account.id).put("ucode", account.ucode).put("picurl", account.picurl)
				.put("name", account.name).put("tel", account.phone);
		return obj;
	}

	/**
	 * 用新的account更新当前账号并保存
	 *
	 * @param newAccount
	 */
	public void update(Account newAccount) {
		try {
			account = newAccount;
			// If building the JSON fails, the old json string is kept and that is what gets saved.
			account.json = getJSON(newAccount).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveAccount(newAccount);
	}

}
