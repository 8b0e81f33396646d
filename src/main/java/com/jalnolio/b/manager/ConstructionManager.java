/*
 * Requests the construction status options for the current account type, and publishes a
 * construction status with pictures, text and audio. Outcomes go to the listener through the
 * inherited handleSuccess and handleError. Both methods read the current account from
 * AccountManager, so they need a logged-in user.
 */
package com.jalnolio.b.manager;

import com.jalnolio.b.model.ConstructionStatus;
import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目施工
 */
public class ConstructionManager extends AbstractManager {

	private static ConstructionManager INSTANCE;

	ConstructionManager() {

	}

	public static ConstructionManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConstructionManager();
		}
		return INSTANCE;
	}

	public void getConstructionStatusList(final SimpleListListener<ConstructionStatus> listener) {
		// The account's face value, as a string, selects the status list; a null account throws
		// here.
		String type = AccountManager.getInstance().getAccount().face.getValue()+"";
		TaskUtil.newTask(Protocols.constructionStatusList(type), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				// Only result 1 with a "data" array counts as success; an empty array yields an
				// empty list rather than an error.
				if (jsonObject.optInt("result") == 1) {
					JSONArray dataArray = jsonObject.optJSONArray("data");
					if (dataArray != null) {
						ArrayList<ConstructionStatus> statusList = new ArrayList<>();
						for (int i = 0, len = dataArray.length(); i < len; ++i) {
							JSONObject dataObject = dataArray.optJSONObject(i);
							ConstructionStatus status = new ConstructionStatus();
							// Each element contributes its no and des; missing fields default to 0
							// and "".
							status.no = dataObject.optInt("no");
							status.des = dataObject.optString("des");
							statusList.add(status);
						}
						handleSuccess(listener, statusList);
					} else {
						handleError(listener, jsonObject);
					}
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

	public void publishConstructionStatus(ArrayList<String> picArray, String projectId, String
			status, String description, String audio, String timeLength, final SimpleListener<String> listener) {
		String ucode = AccountManager.getInstance().getUCode();

		String picStr = "";
		int urlSize = picArray.size();
		// Joins the picture entries with commas and no trailing comma: ["a","b","c"] becomes
		// "a,b,c", and an empty list becomes "".
		for (int i = 0; i < urlSize; ++i) {
			if (i != urlSize - 1) {
				picStr += picArray.get(i) + ",";
			} else {
				picStr += picArray.get(i);
			}
		}
		TaskUtil.newTask(Protocols.publishConstructionStatus(ucode, picStr, projectId, status, description, audio, timeLength), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				int result = jsonObject.optInt("result");
				if (result == 1) {
					// On success the listener gets the string "1".
					handleSuccess(listener, result + "");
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
}
