/*
 * Provides one shared SQLite helper for the database B_DB at schema version 5, built on the
 * context from App. First creation and any version upgrade both run the same create routine. That
 * routine drops and rebuilds the note, res, buddy and cache tables, so an upgrade discards every
 * stored row. Nested holder classes supply the table and column names used in the schema SQL.
 */
package com.jalnolio.b.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolio.hive.util.App;

public class BDatabase extends SQLiteOpenHelper {
	/**
	 * Lazily created instance returned by get, and assigned only inside that synchronized method.
	 */
	private static BDatabase database = null;

	public BDatabase() {
		super(App.getContext(), "B_DB", null, 5);
	}

	/**
	 * synchronized so that concurrent first calls build a single helper.
	 */
	public synchronized static BDatabase get() {
		if (database == null) {
			database = new BDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so any version change rebuilds all tables from
		// scratch.
		create(db);
	}

	private void create(SQLiteDatabase db) {
		// Dropping first lets the same routine serve onUpgrade, where the tables already exist.
		String sql = "DROP TABLE IF EXISTS " + Note._TABLE;
		db.execSQL(sql);
		sql = "CREATE TABLE " + Note._TABLE + " (" + Note.LOCAL_ID + " integer primary key autoincrement," + Note.REMOTE_ID + " text, "
				+ Note.CREATE_ON + " integer, " + Note.ACTION + " integer, " + Note.JSON + " text, " + Note.UPDATE_ON + " integer, "
				+ Note.U_CODE + " text);";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS " + Res._TABLE;
		db.execSQL(sql);
		sql = "CREATE TABLE " + Res._TABLE + " (" + Res.LOCAL_ID + " integer primary key autoincrement," + Res.REMOTE_ID + " text, "
				+ Res.PATH + " text);";
		db.execSQL(sql);
		// The index name is built from the column, giving path_idx, and it makes path unique, so a
		// second row with the same path fails to insert.
		sql = "CREATE UNIQUE INDEX " + Res.PATH + "_idx" + " ON " + Res._TABLE + "(" + Res.PATH + ");";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS " + Buddy._TABLE;
		db.execSQL(sql);
		sql = "CREATE TABLE " + Buddy._TABLE + " (" + Buddy.LOCAL_ID + " integer primary key autoincrement," + Buddy.REMOTE_ID + " text,"
				+ Buddy.JSON + " text, " + Buddy.U_CODE + " text);";
		db.execSQL(sql);
		// Unique on remote_id, so each remote buddy is stored at most once while local_id stays
		// the row key.
		sql = "CREATE UNIQUE INDEX remote_idx" + " ON " + Buddy._TABLE + "(" + Buddy.REMOTE_ID + ");";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + Cache._TABLE;
		db.execSQL(sql);
		sql = "CREATE TABLE " + Cache._TABLE + " (" + Cache.LOCAL_ID + " integer primary key autoincrement," + Cache.KEY + " text,"
				+ Cache.UPDATE_TIME + " integer," + Cache.CATEGORY + " text," + Cache.CONTENT + " text, " + Cache.U_CODE + " text);";
		db.execSQL(sql);
		// Gives key_idx, so each cache key maps to one row.
		sql = "CREATE UNIQUE INDEX " + Cache.KEY + "_idx" + " ON " + Cache._TABLE + "(" + Cache.KEY + ");";
		db.execSQL(sql);
	}

	private class Note {

		private static final String _TABLE = "note";

		private static final String LOCAL_ID = "local_id";

		private static final String REMOTE_ID = "remote_id";

		private static final String CREATE_ON = "create_on";

		private static final String ACTION = "action";

		private static final String JSON = "json";

		private static final String U_CODE = "u_code";

		private static final String UPDATE_ON = "update_on";
	}

	private class Res {
		private static final String _TABLE = "res";

		private static final String LOCAL_ID = "local_id";

		private static final String REMOTE_ID = "remote_id";

		private static final String PATH = "path";
	}

	private class Buddy {
		private static final String _TABLE = "buddy";

		private static final String LOCAL_ID = "local_id";

		private static final String REMOTE_ID = "remote_id";

		private static final String JSON = "json";

		private static final String U_CODE = "u_code";
	}

	/**
	 * Unlike the other holders this class is protected, but its constants are private and usable
	 * only within this file.
	 */
	protected class Cache {

		private static final String _TABLE = "cache";

		private static final String LOCAL_ID = "local_id";

		private static final String KEY = "key";

		private static final String UPDATE_TIME = "update_time";

		private static final String CATEGORY = "category";

		private static final String CONTENT = "content";

		private static final String U_CODE = "u_code";
	}

}
