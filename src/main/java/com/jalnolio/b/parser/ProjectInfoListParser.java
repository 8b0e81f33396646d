/*
 * Converts a project list response into a list of ProjectInfo items, one per element of
 * data.datalist. The type on the data object picks the field mapping for every item: 1 fills the
 * foreman view, 3 fills the manager view with foreman contact and progress, and any other value
 * aborts with null. A zero result flag or an empty datalist also gives null.
 */
package com.jalnolio.b.parser;

import com.jalnolio.b.model.ProjectInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfoListParser extends SimpleParser<ArrayList<ProjectInfo>> {

	@Override
	public ArrayList<ProjectInfo> parseJSON(JSONObject json) throws JSONException {
		ArrayList<ProjectInfo> list = null;
		if (super.isValidResponse(json)) {
			list = new ArrayList<ProjectInfo>();
			JSONObject data = json.getJSONObject("data");
			JSONArray datalist = data.getJSONArray("datalist");
			// An empty datalist yields null rather than an empty list, so callers get the same
			// value as for a failed response.
			if (super.isValidResponse(datalist)) {
				// type is read once from data, not per item, so one response always holds a single
				// kind of entry.
				int type = data.getInt("type");
				for (int i = 0; i < datalist.length(); i++) {
					ProjectInfo info = new ProjectInfo();
					JSONObject itemData = datalist.getJSONObject(i);
					if (type == 1) {
						info.face = ProjectInfo.Face.Foreman;
						info.startAt = itemData.getString("start_time");
						// is_measured is an int flag, and only the value 1 counts as measured.
						info.hasMeasured = itemData.getInt("is_measured") == 1;
						info.customerName = itemData.getString("cus_name");
						info.customerTel = itemData.getString("cus_tel");
						info.customerID = itemData.getString("cus_userid");
						info.houseType = itemData.getString("house_type");
						info.houseSize = itemData.getString("house_size");
						info.houseAddress = itemData.getString("house_addr");
						info.houseKeyword = itemData.getString("house_name");
						info.workTime = itemData.getString("work_time");
						info.customerAvatar = itemData.getString("cus_avatar");
					} else if (type == 3) {
						info.face = ProjectInfo.Face.Manager;
						info.startAt = itemData.getString("start_time");
						info.customerName = itemData.getString("cus_name");
						info.customerTel = itemData.getString("cus_tel");
						info.customerID = itemData.getString("cus_userid");
						info.houseType = itemData.getString("house_type");
						info.houseSize = itemData.getString("house_size");
						info.houseAddress = itemData.getString("house_addr");
						info.houseKeyword = itemData.getString("house_name");
						info.foremanName = itemData.getString("work_name");
						info.foremanTel = itemData.getString("work_tel");
						// work_status is the only optional field in this branch and becomes an
						// empty string when missing.
						info.progress = itemData.optString("work_status");
						info.customerAvatar = itemData.getString("cus_avatar");
					} else {
						// Discards any items already collected; since type is fixed for the loop,
						// this happens on the first item.
						return null;
					}
					list.add(info);
				}
			} else {
				list = null;
			}
		}
		return list;
	}

}
