/*
 * Describes the feedback table: its name, its column names, and a map from each column to its SQL
 * type. These are exposed to the DatabaseColumn base class through getTableName and getTableMap.
 */
package com.jalnolio.b.manager.db;

import java.util.HashMap;
import java.util.Map;

public class IssueFeedbackColumn extends DatabaseColumn {

	public static final String TABLE_NAME = "IssueFeedback";

	public static final String TEXT = "text";
	public static final String TIME = "time";
	public static final String FACE = "face";
	public static final String USER_NAME = "user_name";

	/**
	 * Shared by every instance and filled once when the class loads. HashMap keeps no insertion
	 * order.
	 */
	private final static Map<String, String> mColumnMap = new HashMap<String, String>();

	static {
		mColumnMap.put("_id", "integer primary key autoincrement");
		mColumnMap.put(TEXT, "text");
		mColumnMap.put(TIME, "long");
		mColumnMap.put(FACE, "integer");
		mColumnMap.put(USER_NAME, "text");


	}

	public static IssueFeedbackColumn newInstance(){
		return new IssueFeedbackColumn();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected Map<String, String> getTableMap() {
		return mColumnMap;
	}
}
