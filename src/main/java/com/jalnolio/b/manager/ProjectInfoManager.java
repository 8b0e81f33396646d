/*
 * Serves the signed-in account's projects, construction posts, system messages, buddies and chat
 * sessions by combining server requests made through TaskUtil and Protocols with local copies. The
 * list methods first answer from a CacheManager record unless told not to, then ask the server and
 * rewrite the cached JSON from the reply. Buddies live in the buddy table of BDatabase, keyed by
 * remote ID and chat ID, and chat messages come from the DB_IM_NAME table of IMDatabase.
 * assembleSession joins these two with the cached system messages into one session list. The
 * READ_LINE_SYS_MESSAGE preferences hold the per-account system-message unread count and read
 * time, and the FIRST flag in the INIT preferences decides whether getSessions first pulls the
 * initial sessions from the server.
 */
package com.jalnolio.b.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jalnolio.b.model2.Buddy;
import com.jalnolio.b.model2.Post;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.model2.Session;
import com.jalnolio.b.model2.SystemMessage;
import com.jalnolio.b.parser.AllParser;
import com.jalnolio.b.persistence.BDatabase;
import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.common.im.IMDatabase;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.SMessage;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.ImageUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfoManager extends AbstractManager {

	/**
	 * Lazily created single instance, handed out only through getInstance.
	 */
	private static ProjectInfoManager INSTANCE;

	private ProjectInfoManager() {

	}

	/**
	 * The method lock makes the null check and the construction run as one step, so concurrent
	 * first callers all get the same instance.
	 */
	public static synchronized ProjectInfoManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ProjectInfoManager();
		}
		return INSTANCE;
	}

	/**
	 * Returns the per-account unread counter stored under "COUNT_" plus the chat ID; 0
	 * when nothing is stored for this account.
	 */
	private static int getSystemMessageUnreadCount() {
		// These preferences, and the "COUNT_" plus chat ID key, are the same ones that
		// setReadForSystemMessage and addSystemMessageUnread write.
		SharedPreferences sp = App.getContext().getSharedPreferences("READ_LINE_SYS_MESSAGE", Context.MODE_PRIVATE);
		String uid = AccountManager.getInstance().getChatID();
		return sp.getInt("COUNT_" + uid, 0);
	}

	/**
	 * Compresses the image and uploads it on a new thread, and on success passes the returned
	 * data.url to the listener. The compressed copy lives in the "im" cache folder and is deleted
	 * whether the request finishes or fails on the network.
	 */
	public void uploadImage(final File file, final SimpleListener<String> listener) {
		new Thread() {
			@Override
			public void run() {
				// The millisecond stamp in the name keeps each compression in its own file unless
				// two start within the same millisecond.
				File target = new File(FileUtil.getCacheFolder(App.getContext(), "im"), "compress_"
						+ System.currentTimeMillis() + ".jpg");
				final File tmpFile = ImageUtil.getCompressBitmap(file.getAbsolutePath(), target);
				// A null or empty compressed file means compression produced nothing, so no
				// request is sent and the error carries an empty message.
				if (tmpFile == null || tmpFile.length() == 0) {
					handleError(listener, "");
				} else {
					TaskUtil.newTask(Protocols.uploadForProject(false, tmpFile, 0), new TaskUtil.Listener() {
						@Override
						public void onFinish(JSONObject result) {
							// The temporary copy is only needed for sending, so it is removed
							// before the reply is examined.
							tmpFile.delete();
							if (result.optInt("result") == 1) {
								JSONObject data = result.optJSONObject("data");
								// When "result" is 1 but "data" is absent, an error is reported.
								if (data != null) {
									String path = data.optString("url");
									handleSuccess(listener, path);
								} else {
									handleError(listener, result);
								}
							} else {
								handleError(listener, result);
							}
						}

						@Override
						public void onNetworkError(boolean timeout) {
							tmpFile.delete();
							handleError(listener, timeout);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Uploads the file as is, with no compression or temporary copy, passing true and the duration
	 * to the request builder. Success, meaning result 1 with a data object, yields data.url. The
	 * caller keeps ownership of the file, which is never deleted here.
	 */
	public void uploadAudio(int time, File file, final SimpleListener<String> listener) {
		TaskUtil.newTask(Protocols.uploadForProject(true, file, time), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (result.optInt("result") == 1) {
					JSONObject data = result.optJSONObject("data");
					if (data != null) {
						String path = data.optString("url");
						handleSuccess(listener, path);
					} else {
						handleError(listener, result);
					}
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
	 * Delivers the cached list first unless noCache is set, then sends the cached record's
	 * timestamp so the server can answer "no_data". The listener may therefore be called twice,
	 * once from the cache and once from the network. The signed flag picks both the cache key and
	 * the request variant.
	 */
	public void getProjects(final boolean noCache, final boolean signed, final SimpleListListener<Project> listener) {

		final CacheManager.Key key = CacheManager.Key.forProjectList(signed);
		CacheManager.Record record = CacheManager.getInstance().getContent(key);
		if (record != null && record.content != null) {
			try {
				JSONObject result = new JSONObject(record.content);
				if (!noCache) {
					handleSuccess(listener, AllParser.parserProjects(result));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no record the timestamp is 0, which asks for the full list.
		final long localTime = record == null ? 0L : record.timestamp;
		TaskUtil.newTask(Protocols.getProjects(AccountManager.getInstance().getUCode(), signed, localTime),
				new TaskUtil.Listener() {

					@Override
					public void onFinish(final JSONObject result) {
						try {
							if (AllParser.success(result)) {
								// "no_data" means nothing changed since localTime, so the cached list stands.
								final boolean noChange = result.optString("message").equalsIgnoreCase("no_data");
								// On no change the cached JSON is parsed again, so the list, the
								// timestamp scan and the content saved below all come from the
								// cache.
								JSONObject content = noChange && record != null && record.content != null ? new JSONObject(record.content) : result;
								ArrayList<Project> projects = AllParser.parserProjects(content);

								// Starting from localTime means the saved timestamp never goes
								// backwards; it becomes the largest lastUpdateOn seen.
								long lastUpdateTime = localTime;
								ArrayList<String> locals = getAllBuddyIDs();
								boolean matchAll = true;
								for (Project p : projects) {
									// matchAll stays true only while every project's clientID is
									// among the stored buddy IDs; after the first miss the
									// contains check is skipped. A miss leads to the buddy refresh
									// below.
									if (matchAll) {
										matchAll = locals.contains(p.clientID);
									}
									if (p.lastUpdateOn > lastUpdateTime) {
										lastUpdateTime = p.lastUpdateOn;
									}
								}
								if (!matchAll) {
									CC.refreshBuddies(null);
								}
								// Saves and delivers the list when the server reported no change
								// (the cached list then), when a newer timestamp was seen, or when any project
								// came back. For example, with localTime 1000 and one project at
								// 1200, the record is saved with timestamp 1200.
								boolean shouldReturn = noChange || lastUpdateTime > localTime || projects.size() > 0;
								// When none of the three conditions holds, such as an empty list
								// with no newer time, the cache stays untouched and the network
								// step makes no listener call.
								if (shouldReturn) {
									CacheManager.getInstance().saveContent(key, lastUpdateTime, content.toString());
									handleSuccess(listener, projects);
								}
							} else {
								handleError(listener, result);
							}
						} catch (JSONException e) {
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
	 * Caches each page under its own key, built from projectID and beforeID. For the newest page
	 * (empty beforeID) the first cached post's remoteID is sent as afterID, so the server can
	 * return only newer posts. For example, cached first post "p9" with beforeID "" sends afterID
	 * "p9", while beforeID "p3" sends afterID "". The cached list is delivered first unless
	 * noCache is set.
	 */
	public void getConstructions(final boolean noCache, final String projectID, final String beforeID,
			final SimpleListListener<Post> listener) {
		final CacheManager.Key key = CacheManager.Key.forConstruction(beforeID, projectID);
		CacheManager.Record record = CacheManager.getInstance().getContent(key);
		String afterID = "";
		if (record != null && record.content != null) {
			try {
				JSONObject result = new JSONObject(record.content);
				ArrayList<Post> constructions = AllParser.parserConstruction(result);
				if (constructions.size() > 0) {
					afterID = TextUtils.isEmpty(beforeID) ? constructions.get(0).remoteID : "";
				}
				if (!noCache) {
					handleSuccess(listener, constructions);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		TaskUtil.newTask(Protocols.getConstructions(AccountManager.getInstance().getUCode(), projectID, afterID,
				beforeID), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject result) {
				try {
					if (AllParser.success(result)) {
						ArrayList<Post> constructions = AllParser.parserConstruction(result);
						// An empty reply leaves the older cache in place but is still delivered. A
						// non-empty reply replaces the record wholesale and is not merged with the
						// earlier cached posts.
						if (constructions != null && constructions.size() > 0) {
							CacheManager.getInstance().saveContent(key, System.currentTimeMillis(),
									result.toString());
						}
						handleSuccess(listener, constructions);
					} else {
						handleError(listener, result);
					}
				} catch (JSONException e) {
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
	 * Marks system messages read up to time, given in milliseconds. It zeroes the stored count,
	 * records the time, and reports it to IMEngine.syncRead in seconds, so 5000 ms becomes 5. A
	 * time of zero or less changes nothing.
	 */
	protected void setReadForSystemMessage(long time) {
		if (time > 0) {
			String uid = AccountManager.getInstance().getChatID();
			SharedPreferences sp = App.getContext().getSharedPreferences("READ_LINE_SYS_MESSAGE",
					Context.MODE_PRIVATE);
			// Both keys go into one edit, and commit writes them before returning.
			sp.edit().putInt("COUNT_" + uid, 0).putLong("TIME_" + uid, time).commit();
			IMEngine.syncRead(null, (time / 1000L));
		}
	}

	/**
	 * Adds to the stored counter, counting from 0 when nothing is stored; a stored 2 plus a count
	 * of 3 leaves 5.
	 */
	private void addSystemMessageUnread(int count) {
		String uid = AccountManager.getInstance().getChatID();
		SharedPreferences sp = App.getContext().getSharedPreferences("READ_LINE_SYS_MESSAGE", Context.MODE_PRIVATE);
		int c = sp.getInt("COUNT_" + uid, 0);
		sp.edit().putInt("COUNT_" + uid, c + count).commit();
	}

	/**
	 * Builds the system session from the first message of a fresh network reply; noCache is true,
	 * so cached data never reaches this callback. The unread figure comes from preferences, not
	 * from the reply. An empty or null list produces no listener call.
	 */
	public void getSystemSession(final SimpleListener<Session> listener) {
		getSystemMessages(true, "", new SimpleListListener<SystemMessage>() {

			@Override
			public void onFinish(ArrayList<SystemMessage> systemMessages) {
				if (systemMessages != null && systemMessages.size() > 0) {
					SystemMessage m = systemMessages.get(0);
					Session session = new Session();
					session.systemMessage = m;
					session.unread = getSystemMessageUnreadCount();
					handleSuccess(listener, session);
				}
			}

			@Override
			public void onError(String message) {
				if (listener != null) {
					listener.onError(message);
				}
			}
		});
	}

	/**
	 * Works like getConstructions, keyed by beforeID alone. In addition, every reply fixes up
	 * flagged URLs, and its count of unread messages is added to the stored system-message
	 * counter.
	 */
	public void getSystemMessages(final boolean noCache, final String beforeID,
			final SimpleListListener<SystemMessage> listener) {
		final CacheManager.Key key = CacheManager.Key.forSystemMessage(beforeID);
		CacheManager.Record record = CacheManager.getInstance().getContent(key);
		String afterID = "";
		if (record != null && record.content != null) {
			try {
				JSONObject result = new JSONObject(record.content);
				ArrayList<SystemMessage> systemMessages = AllParser.parserSystemMessages(result);
				if (systemMessages.size() > 0) {
					afterID = TextUtils.isEmpty(beforeID) ? systemMessages.get(0).remoteID : "";
				}
				if (!noCache) {
					handleSuccess(listener, systemMessages);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Kept in a final local because the callback needs it to append ucode to URLs.
		final String ucode = AccountManager.getInstance().getUCode();
		TaskUtil.newTask(Protocols.getSystemMessages(ucode, afterID, beforeID), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject result) {
				try {
					if (AllParser.success(result)) {
						ArrayList<SystemMessage> messages = AllParser.parserSystemMessages(result);

						for (SystemMessage p : messages) {
							if (p.needFixUcode) {
								try {
									// The separator depends on an existing query: "a?x=1" becomes
									// "a?x=1&ucode=" plus the encoded value, and "a" becomes
									// "a?ucode=" plus the value. UTF-8 is a charset every Java
									// platform must support, so the catch is not expected to run.
									p.url = p.url + (p.url.contains("?") ? "&ucode=" : "?ucode=")
											+ URLEncoder.encode(ucode, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}

						// Counts the messages in this reply whose isRead is 0; with three such
						// messages, 3 is added to the counter.
						int count = 0;
						for (SystemMessage m : messages) {
							if (m.isRead == 0) {
								++count;
							}
						}

						if (count > 0) {
							addSystemMessageUnread(count);
						}

						if (messages.size() > 0) {
							CacheManager.getInstance().saveContent(key, System.currentTimeMillis(), result.toString());
						}
						handleSuccess(listener, messages);
					} else {
						handleError(listener, result);
					}
				} catch (JSONException e) {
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
	 * Setting FIRST again sends the next getSessions call through initSession.
	 */
	public void resetFirstMark() {
		App.getContext().getSharedPreferences("INIT", Context.MODE_PRIVATE).edit().putBoolean("FIRST", true).commit();
	}

	/**
	 * Runs synchronously with database reads and builds one session per chat target that has a
	 * stored buddy, then appends one system-message session when the cache holds any. getSessions
	 * calls it on a new thread, and initSession calls it from its request callback.
	 */
	private ArrayList<Session> assembleSession() {
		String userID = AccountManager.getInstance().getChatID();
		ArrayList<Session> sessions = new ArrayList<Session>();
		HashMap<String, Integer> targetUnreads = new HashMap<String, Integer>();
		HashMap<String, Long> targetLatestTimes = new HashMap<String, Long>();
		HashMap<String, SMessage> targetMessages = new HashMap<String, SMessage>();
		SQLiteDatabase d = IMDatabase.get().getReadableDatabase();

		int i = 1;
		// Grouping by target_id gives one row per chat partner. When read holds only 0 or 1, Count
		// minus Sum is the number of unread rows; 5 messages with 3 read gives 2.
		Cursor cursor = d.query("DB_IM_NAME", new String[] { "target_id", "Count(read)", "Sum(read)",
				"Max(timestamp)" }, "u_code=?", new String[] { userID }, "target_id", null, null, null);
		if (cursor.getCount() > 0) {
			int idx = cursor.getColumnIndex("target_id");
			int idx2 = cursor.getColumnIndex("Count(read)");
			int idx3 = cursor.getColumnIndex("Sum(read)");
			int idx4 = cursor.getColumnIndex("Max(timestamp)");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Because i starts at 1, only the first 99 groups in cursor order are kept; later
				// rows are stepped over.
				if (i < 100) {
					String id = cursor.getString(idx);
					targetUnreads.put(id, cursor.getInt(idx2) - cursor.getInt(idx3));
					targetLatestTimes.put(id, cursor.getLong(idx4));
				}
				cursor.moveToNext();
				i++;
			}
		}
		cursor.close();

		Set<String> targetIDs = targetLatestTimes.keySet();
		for (String key : targetIDs) {
			long latestTime = targetLatestTimes.get(key);
			// Looks up the row whose timestamp equals the group's maximum. The long is written
			// straight into the SQL, and when several rows share that time the first one returned
			// is used.
			cursor = d.query("DB_IM_NAME", new String[] { "json" }, "target_id=? AND u_code=? AND timestamp="
					+ latestTime, new String[] { key, userID }, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				try {
					targetMessages.put(key,
							IMEngine.getModelForLocal(new JSONObject(cursor.getString(cursor.getColumnIndex("json")))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}

		if (targetMessages.size() > 0) {
			// One placeholder per target; three targets give "?,?,?," before the delete trims the
			// final comma.
			StringBuilder selection = new StringBuilder("u_code=? AND remote_id IN (");
			int count = targetMessages.size();
			for (int j = 0; j < count; ++j) {
				selection.append("?,");
			}
			selection.delete(selection.length() - 1, selection.length());
			selection.append(")");
			ArrayList<String> args2 = new ArrayList<String>();
			args2.add(userID);
			args2.addAll(targetMessages.keySet());
			String[] args = args2.toArray(new String[args2.size()]);

			SQLiteDatabase d2 = BDatabase.get().getReadableDatabase();
			// Only targets with a stored buddy row become sessions, and each session's message and
			// unread figure are looked up by the buddy's parsed remoteID.
			cursor = d2.query("buddy", null, selection.toString(), args, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex("json");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String buddyJS = cursor.getString(idx);
					if (!TextUtils.isEmpty(buddyJS)) {
						try {
							Buddy b = AllParser.parserBuddy(new JSONObject(buddyJS));
							Session session = new Session();
							session.buddy = b;
							session.latestMessage = targetMessages.get(b.remoteID);
							session.unread = targetUnreads.get(b.remoteID);
							sessions.add(session);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		// add for system message
		CacheManager.Record record = CacheManager.getInstance().getContent(
				CacheManager.Key.forSystemMessage(""));
		SystemMessage latestSM = null;
		if (record != null && record.content != null) {
			try {
				JSONObject result = new JSONObject(record.content);
				ArrayList<SystemMessage> all = AllParser.parserSystemMessages(result);
				for (SystemMessage m : all) {
					// Comparing with <= lets a later message win a tie; with lastUpdateOn 10, 30
					// and 30 the third is chosen. While nothing is chosen, the first message is
					// compared against 0.
					if ((latestSM == null ? 0 : latestSM.lastUpdateOn) <= m.lastUpdateOn) {
						latestSM = m;
					}
				}
				if (latestSM != null) {
					// The system session goes last, after the chat sessions.
					Session session = new Session();
					session.systemMessage = latestSM;
					session.unread = getSystemMessageUnreadCount();
					sessions.add(session);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return sessions;
	}

	public void getSessions(final SimpleListListener<Session> listener) {
		AccountManager.getInstance().getChatID();
		SharedPreferences sp = App.getContext().getSharedPreferences("INIT", Context.MODE_PRIVATE);
		// FIRST defaults to true, so an account with no stored flag takes the server path. The
		// flag is cleared as soon as that request starts, not when it succeeds, so later calls
		// read locally until resetFirstMark sets it again.
		if (sp != null && sp.getBoolean("FIRST", true)) {
			initSession(listener);
			sp.edit().putBoolean("FIRST", false).commit();
		} else {
			// assembleSession queries both databases, so it runs on a new thread, and
			// handleSuccess is called from that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleSuccess(listener, assembleSession());
				}
			}).start();
		}
	}

	/**
	 * Sends every stored buddy ID of this account with a time of 0 to the read-time sync. It
	 * applies each returned userid and last_read_time through IMEngine.setRead, then recounts
	 * unread messages per target. A network error, a failed reply or a missing data array leaves
	 * the listener uncalled.
	 */
	protected void syncUnread(final SimpleListener<HashMap<String, Integer>> listener) {
		HashMap<String, Long> targets = new HashMap<String, Long>();
		final String userID = AccountManager.getInstance().getChatID();
		SQLiteDatabase d = BDatabase.get().getReadableDatabase();
		Cursor cursor = d.query("buddy", new String[] { "remote_id" }, "u_code=?", new String[] { userID }, null,
				null, null);
		if (cursor.getCount() > 0) {
			int idx = cursor.getColumnIndex("remote_id");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				targets.put(cursor.getString(idx), 0L);
				cursor.moveToNext();
			}
		}
		cursor.close();
		TaskUtil.newTask(Protocols.syncReadTime(AccountManager.getInstance().getUCode(), targets, ""), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean timeout) {
			}

			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					JSONArray array = result.optJSONArray("data");
					if (array != null) {
						int length = array.length();
						for (int i = 0; i < length; ++i) {
							JSONObject jo = array.optJSONObject(i);
							String key = jo.optString("userid");
							// optLong yields 0 when last_read_time is absent, and entries without
							// a userid are skipped.
							Long time = jo.optLong("last_read_time");

							if (!TextUtils.isEmpty(key)) {
								IMEngine.setRead(key, time);
							}
						}
						SQLiteDatabase d = IMDatabase.get().getReadableDatabase();
						// This query has no selection, so rows are kept or dropped by comparing
						// u_code with the current chat ID in the loop.
						Cursor cursor = d.query("DB_IM_NAME", new String[] { "target_id", "u_code", "Count(read)",
								"SUM(read)" }, null, null, "target_id", null, null, null);
						HashMap<String, Integer> result2 = new HashMap<String, Integer>();
						if (cursor.getCount() > 0) {
							int udidx = cursor.getColumnIndex("u_code");
							int idx = cursor.getColumnIndex("target_id");
							int idx2 = cursor.getColumnIndex("Count(read)");
							int idx3 = cursor.getColumnIndex("SUM(read)");
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								if (cursor.getString(udidx).equals(userID)) {
									String id = cursor.getString(idx);
									result2.put(id, cursor.getInt(idx2) - cursor.getInt(idx3));
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
						handleSuccess(listener, result2);

					}
				}

			}

		});
	}

	/**
	 * Fetches the buddy list, skipping null entries, and saves it before delivering it. Without a
	 * data array an empty list is delivered and nothing is saved.
	 */
	public void refreshBuddies(final SimpleListListener<Buddy> listener) {
		TaskUtil.newTask(Protocols.getBuddies(AccountManager.getInstance().getUCode()), new TaskUtil.Listener() {

			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					ArrayList<Buddy> buddies = new ArrayList<Buddy>();
					JSONArray resultJA = result.optJSONArray("data");
					if (resultJA != null) {
						int size = resultJA.length();
						for (int i = 0; i < size; ++i) {
							JSONObject buddyJO = resultJA.optJSONObject(i);
							if (buddyJO != null) {
								Buddy buddy = AllParser.parserBuddy(buddyJO);
								buddies.add(buddy);
							}
						}
						saveBuddy(buddies);
					}
					handleSuccess(listener, buddies);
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
	 * Writes every buddy inside one transaction under the current chat ID. REPLACE inserts a row
	 * or, where it clashes with a unique key of the table, replaces that row. Returns true only if
	 * at least one row was written, so an empty list gives false. If an exception stops the loop,
	 * endTransaction runs without setTransactionSuccessful and the writes are rolled back.
	 */
	public boolean saveBuddy(ArrayList<Buddy> buddy) {
		SQLiteDatabase db = BDatabase.get().getWritableDatabase();
		db.beginTransaction();
		String sql = "REPLACE INTO buddy (remote_id, json, u_code) VALUES (?,?,?);";
		boolean result = false;
		String userID = AccountManager.getInstance().getChatID();
		try {
			for (Buddy m : buddy) {
				SQLiteStatement statement = db.compileStatement(sql);
				statement.bindString(1, m.remoteID);
				statement.bindString(2, m.json);
				statement.bindString(3, userID);
				statement.execute();
				result = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Reads the remote_id column directly, unlike getAllBuddyIDs, which parses each stored json.
	 */
	public ArrayList<String> getBuddyIDs() {
		SQLiteDatabase db = BDatabase.get().getReadableDatabase();
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = db.query("buddy", new String[] { "remote_id" }, "u_code=?", new String[] { AccountManager
				.getInstance().getChatID() }, null, null, null);
		if (cursor.getCount() > 0) {
			int index = cursor.getColumnIndex("remote_id");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(cursor.getString(index));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Fetches each buddy with its message list from the server, stores all buddies and messages,
	 * then rebuilds the sessions from the databases through assembleSession. A buddy entry without
	 * a "msglist" array makes getJSONArray throw, which fails the whole call before anything is
	 * saved. Without a data array, the sessions are built from whatever is already stored.
	 */
	public void initSession(final SimpleListListener<Session> listener) {
		final String myChatID = AccountManager.getInstance().getChatID();
		TaskUtil.newTask(Protocols.getInitSessions(AccountManager.getInstance().getUCode()), new TaskUtil.Listener() {

			@Override
			public void onFinish(final JSONObject result) {
				try {
					if (AllParser.success(result)) {
						JSONArray resultJA = result.optJSONArray("data");
						if (resultJA != null) {
							int size = resultJA.length();
							ArrayList<Buddy> buddies = new ArrayList<Buddy>();

							ArrayList<SMessage> allMessages = new ArrayList<SMessage>();
							for (int i = 0; i < size; ++i) {
								JSONObject buddyJO = resultJA.optJSONObject(i);
								if (buddyJO != null) {
									Buddy buddy = AllParser.parserBuddy(buddyJO);
									buddies.add(buddy);
									JSONArray messagesJA = buddyJO.getJSONArray("msglist");
									SMessage latestMessage = null;
									for (int j = 0, size2 = messagesJA.length(); j < size2; ++j) {
										JSONObject messageJO = messagesJA.optJSONObject(j);
										if (messageJO != null) {
											SMessage message = AllParser.parserMessage(messageJO, myChatID);
											if (latestMessage == null || latestMessage.time < message.time) {
												latestMessage = message;
											}
											allMessages.add(message);
										}
									}
								}
							}
							saveBuddy(buddies);
							// Messages are saved together after the loop, so a parse failure
							// partway leaves both tables unchanged.
							IMEngine.saveMessage(allMessages.toArray(new SMessage[allMessages.size()]));

						}
						handleSuccess(listener, assembleSession());
					} else {
						handleError(listener, result);
					}
				} catch (JSONException e) {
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
	 * Sends the feedback text and delivers data.reply_text, or null when the reply has no data
	 * object.
	 */
	public void feedback(final SimpleListener<String> listener, String content) {
		TaskUtil.newTask(Protocols.getSuggest(AccountManager.getInstance().getUCode(), content), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean timeout) {
				handleError(listener, timeout);
			}

			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					JSONObject jo = result.optJSONObject("data");
					String reply = null;
					if (jo != null) {
						reply = jo.optString("reply_text");
					}
					handleSuccess(listener, reply);
				} else {
					handleError(listener, result);
				}
			}

		});

	}

	/**
	 * Turns each element of the data array into a map with "name" and "value" keys; a missing
	 * array gives an empty list.
	 */
	public void getContract(String projectID, final SimpleListListener<HashMap<String, String>> listener) {
		TaskUtil.newTask(Protocols.getContract(AccountManager.getInstance().getUCode(), projectID), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					JSONArray ja = result.optJSONArray("data");
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					if(ja!=null){
						int l = ja.length();
						for(int i=0;i<l;i++){
							HashMap<String, String> map=new HashMap<String, String>();
							map.put("name", ja.optJSONObject(i).optString("name"));
							map.put("value", ja.optJSONObject(i).optString("value"));
							list.add(map);
						}
					}
					handleSuccess(listener, list);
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
	 * Builds the session for one chat target from local data. It returns null when the target has
	 * no message, when that message's json fails to parse, or when the buddy row is missing, empty
	 * or fails to parse.
	 */
	protected Session getSession(String targetID) {
		String userID = AccountManager.getInstance().getChatID();
		SQLiteDatabase d = IMDatabase.get().getReadableDatabase();
		// The aggregate columns collapse the query to a single row, and the count and sum cover
		// all of the target's messages; with Max(timestamp) the json comes from the newest row.
		Cursor cursor = d.query("DB_IM_NAME", new String[] { "json", "Count(read)", "Sum(read)", "Max(timestamp)" }, "target_id=? AND u_code=?",
				new String[] { targetID, userID }, null, null, "timestamp DESC", "1");
		SMessage message = null;
		int unreadCount = 0;
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String json = cursor.getString(cursor.getColumnIndex("json"));
				// The unread figure is taken only after the json parses; on JSONException it stays
				// 0 and message stays null.
				message = IMEngine.getModelForLocal(new JSONObject(json));
				unreadCount = cursor.getInt(cursor.getColumnIndex("Count(read)"))
						- cursor.getInt(cursor.getColumnIndex("Sum(read)"));
			}
		} catch (JSONException e) {
		} finally {
			cursor.close();
		}
		if (message == null) {
			return null;
		} else {
			Session session = new Session();
			SQLiteDatabase d2 = BDatabase.get().getReadableDatabase();
			cursor = d2.query("buddy", null, "remote_id=? AND u_code=?", new String[] { targetID, userID }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				try {
					int idx = cursor.getColumnIndex("json");
					cursor.moveToFirst();
					String buddyJS = cursor.getString(idx);
					if (!TextUtils.isEmpty(buddyJS)) {
						Buddy b = AllParser.parserBuddy(new JSONObject(buddyJS));
						session.buddy = b;
						session.latestMessage = message;
						session.unread = unreadCount;
					} else {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					cursor.close();
				}
				return session;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the stored buddy for this account, or null when there is no row, the json is empty,
	 * or parsing fails.
	 */
	public Buddy getBuddy(String id) {
		SQLiteDatabase d2 = BDatabase.get().getReadableDatabase();
		Cursor cursor = d2.query("buddy", null, "remote_id=? AND u_code=?", new String[] { id,
				AccountManager.getInstance().getChatID() }, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex("json");
				cursor.moveToFirst();
				String buddyJS = cursor.getString(idx);
				if (!TextUtils.isEmpty(buddyJS)) {
					return AllParser.parserBuddy(new JSONObject(buddyJS));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Collects remoteID from each parsed json, skipping empty entries. If parsing throws, the IDs
	 * gathered so far are still returned.
	 */
	public ArrayList<String> getAllBuddyIDs() {
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase d2 = BDatabase.get().getReadableDatabase();
		Cursor cursor = d2.query("buddy", null, "u_code=?", new String[] { AccountManager.getInstance().getChatID() },
				null, null, null);
		try {
			if (cursor.getCount() > 0) {
				int idx = cursor.getColumnIndex("json");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String buddyJS = cursor.getString(idx);
					if (!TextUtils.isEmpty(buddyJS)) {
						ids.add(AllParser.parserBuddy(new JSONObject(buddyJS)).remoteID);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return ids;
	}
	
}
