/*
 * Stores server responses as text in the SQLite "cache" table, with an update time per row so
 * callers can judge freshness. Keys come only from the Key factories, which prefix the current
 * chat ID so rows from different accounts get different keys. CC.reset wipes the whole table on an
 * account change.
 */
package com.jalnolio.b.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jalnolio.b.persistence.BDatabase;

public class CacheManager {
	private static CacheManager instance;

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public void clean() {
		SQLiteDatabase sdb = BDatabase.get().getWritableDatabase();
		// Deletes every row, whatever its account or category.
		sdb.delete("cache", null, null);
	}

	public void cleanByCategory(String category) {
		SQLiteDatabase sdb = BDatabase.get().getWritableDatabase();
		sdb.delete("cache", "category=?", new String[]{category});
	}

	public void saveContent(Key key, long updateTime, String content) {
		SQLiteDatabase sdb = BDatabase.get().getWritableDatabase();
		// REPLACE INTO relies on the table's unique constraint so that saving an existing key
		// overwrites rather than fails.
		String sql = "REPLACE INTO cache (key, update_time, content,category) VALUES (?,?,?,?);";
		SQLiteStatement stmt = sdb.compileStatement(sql);
		stmt.bindString(1, key.value);
		stmt.bindLong(2, updateTime);
		// bindString rejects null, so content must be non-null.
		stmt.bindString(3, content);
		stmt.bindString(4, key.category);
		stmt.execute();
		stmt.close();
	}

	public Record getContent(Key key) {
		// Returns null for a null key or empty value, and also when no row matches.
		if (key != null && !TextUtils.isEmpty(key.value)) {
			Record record = null;
			SQLiteDatabase sdb = BDatabase.get().getReadableDatabase();
			String tableName = "cache";
			String selection = "key=?";
			String[] selectionArgs = new String[]{key.value};
			Cursor cursor = sdb.query(tableName, null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// If several rows share the key, only the first one returned is read.
				cursor.moveToFirst();
				record = new Record();
				record.key = key;
				record.content = cursor.getString(cursor.getColumnIndex("content"));
				record.timestamp = cursor.getLong(cursor.getColumnIndex("update_time"));
			}
			if (cursor != null) {
				cursor.close();
			}
			return record;
		}
		return null;
	}

	public static class Record {
		public Key key;
		public String content;
		public long timestamp;
	}

	public static final String CACHE_CONSTRUCTION = "CACHE_CONSTRUCTION";
	public static final String CACHE_PROJECT_LIST = "CACHE_PROJECT_LIST";
	public static final String CACHE_SYS_MESSAGE = "CACHE_SYS_MESSAGE";
	public static final String CACHE_HOME_PAGE = "CACHE_HOME_PAGE";
	public static final String CACHE_MESSAGE = "CACHE_MESSAGE";

	public static class Key {

		protected String category;
		protected String value;

		private Key(String category, String value) {
			this.category = category;
			// Built when the Key is created, so a Key made before a login carries the old chat ID.
			// With chat ID "42", forProjectList(true) gives "42_CACHE_PROJECT_LIST_1"; with no
			// account it gives "_CACHE_PROJECT_LIST_1".
			this.value = AccountManager.getInstance().getChatID() + "_" + category + "_" + value;
		}

		public static Key forProjectList(boolean signed) {
			return new Key(CACHE_PROJECT_LIST, signed ? "1" : "2");
		}

		public static Key forConstruction(String beforeId, String projectId) {
			// An empty beforeId still yields a distinct key, e.g. "42_CACHE_CONSTRUCTION__p1" for
			// project "p1".
			return new Key(CACHE_CONSTRUCTION, beforeId + "_" + projectId);
		}

		public static Key forSystemMessage(String beforeId) {
			return new Key(CACHE_SYS_MESSAGE, beforeId);
		}

		public static Key forHomepage() {
			return new Key(CACHE_HOME_PAGE, "");
		}
	}
}
