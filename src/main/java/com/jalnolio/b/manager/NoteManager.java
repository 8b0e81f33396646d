/*
 * Keeps notes in a local SQLite table, keyed by local id and the owner's chat ID, and pushes their
 * changes to the server in the background. insert, update and delete record each change as a
 * pending action on the row (1 add, 2 modify, 3 delete, 0 synced) and then call fire(). fire()
 * starts one worker thread that calls upload() until upload() reports nothing more to do. upload()
 * takes the oldest pending row, uploads its audio and pictures, then sends the note call, caching
 * resource ids in the res table by file path. Uploads run only over Wi-Fi, and a connectivity
 * receiver registered by the singleton's constructor restarts them when Wi-Fi returns.
 */
package com.jalnolio.b.manager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.jalnolio.b.persistence.BDatabase;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.common.Protocol;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.ImageUtil;
import com.sunny.HttpUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteManager {

    /**
     * Single-thread executor, so clean() passes run one at a time in the order they were
     * submitted.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(1);
    /**
     * Lazily created by getInstance(); because its constructor registers the connectivity
     * receiver, building it once keeps a single receiver.
     */
    private static NoteManager self;
    /**
     * Fetched on the first isWiFiActive() call and reused after that.
     */
    ConnectivityManager connectivityManager;

    /**
     * True from fire() starting an upload loop until that loop ends; fire() checks and sets it in
     * one step so that only one loop starts.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Only getInstance() calls this. The receiver is registered on the application context and
     * calls fire() on each connectivity change that leaves Wi-Fi active; fire() ignores calls
     * while a loop is already running.
     */
    private NoteManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Resume pending uploads once Wi-Fi becomes available
        App.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && isWiFiActive()) {
                    fire();
                }
            }
        }, filter);
    }

    // Deletes cached note pictures that no longer belong to any note
    private static void clean() {
        // The reference list comes from getEvents(), which leaves out rows pending deletion
        // (action 3), so the pictures of a deleted note are removed here.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<NoteEvent> events = getEvents();
                ArrayList<String> picList = new ArrayList<>();
                for (NoteEvent e : events) {
                    picList.addAll(e.pics);
                }
                File folder = FileUtil.getCacheFolder(App.getContext(), "note");
                if (folder.isDirectory()) {
                    File files[] = folder.listFiles();
                    for (File file : files) {
                        String tempPath = file.getAbsolutePath();
                        // Any file in the note cache folder whose absolute path no current note
                        // lists is deleted, including a file made by copy() that has not yet been
                        // saved into a note.
                        if (!picList.contains(tempPath)) {
                            file.delete();
                        }
                    }
                }

            }
        });
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static NoteManager getInstance() {
        if (self == null) {
            self = new NoteManager();
        }
        return self;
    }

    /**
     * Returns the current account's notes that are not pending deletion, oldest update first. Each
     * row's json column is parsed by get(String), and rows that fail to parse are skipped. localID
     * and createOn are filled from their own columns because the JSON does not hold them.
     */
    public static ArrayList<NoteEvent> getEvents() {
        ArrayList<NoteEvent> noteEvents = new ArrayList<>();
        final SQLiteDatabase rdb = BDatabase.get().getReadableDatabase();
        Cursor c = rdb.query("Note", null, "action<3 AND u_code=?", new String[]{AccountManager.getInstance().getChatID()}, null, null, "update_on ASC");
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                NoteEvent event = get(c.getString(c.getColumnIndex("json")));
                if (event != null) {
                    event.localID = c.getLong(c.getColumnIndex("local_id"));
                    event.createOn = c.getLong(c.getColumnIndex("create_on"));
                    noteEvents.add(event);
                }
                c.moveToNext();
            }
        }
        c.close();
        return noteEvents;
    }

    /**
     * Stores a new note as a pending add. The empty remote_id marks it as never uploaded, which
     * update() and delete() test with TextUtils.isEmpty. createOn is kept as given, while
     * update_on takes the current time and so places the note last in the upload queue. If
     * serializing fails no row is written, but fire() still runs.
     */
    public static void insert(NoteEvent note, long createOn) {
        final SQLiteDatabase db = BDatabase.get().getWritableDatabase();
        final ContentValues values = new ContentValues();
        try {
            values.put("remote_id", "");
            values.put("json", get(note).toString());
            values.put("create_on", createOn);
            values.put("update_on", System.currentTimeMillis());
            values.put("action", 1);
            values.put("u_code", AccountManager.getInstance().getChatID());
            db.insert("note", null, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NoteManager.getInstance().fire();
    }

    /**
     * Writes only when the serialized note differs, ignoring case, from the stored json, so saving
     * an unchanged note neither requeues it nor starts an upload. If no row has the local id, json
     * stays null, the comparison is false and the update touches no rows.
     */
    public static void update(NoteEvent note) {
        final SQLiteDatabase db = BDatabase.get().getWritableDatabase();
        final Cursor cursor = db.query("Note", null, "local_id=?", new String[]{String.valueOf(note.localID)}, null, null, null);
        String rid = null;
        String json = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rid = cursor.getString(cursor.getColumnIndex("remote_id"));
            json = cursor.getString(cursor.getColumnIndex("json"));
        }
        cursor.close();
        try {
            String news = get(note).toString();
            if (!news.equalsIgnoreCase(json)) {
                ContentValues values = new ContentValues();
                values.put("json", news);
                // A new update_on moves the note to the end of the upload queue and makes an
                // upload of the older version that is in progress fail its update_on check in
                // upload().
                values.put("update_on", System.currentTimeMillis());
                // Not yet uploaded: still an add; otherwise a modification
                values.put("action", TextUtils.isEmpty(rid) ? 1 : 2);
                db.update("note", values, "local_id=" + note.localID, null);
                NoteManager.getInstance().fire();
                // Runs after the new picture list is stored, so pictures removed in this edit are
                // dropped from the cache.
                NoteManager.clean();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void delete(long noteLocalID) {
        final SQLiteDatabase db = BDatabase.get().getWritableDatabase();
        final Cursor cursor = db.query("Note", null, "local_id=?", new String[]{String.valueOf(noteLocalID)}, null, null, null);
        String rid = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rid = cursor.getString(cursor.getColumnIndex("remote_id"));
        }
        cursor.close();
        // Never uploaded: the row is removed at once and nothing is sent, so neither an upload nor
        // a cleanup starts here.
        if (TextUtils.isEmpty(rid)) {
            db.delete("note", "local_id=?", new String[]{String.valueOf(noteLocalID)});
        } else {
            ContentValues values = new ContentValues();
            values.put("update_on", System.currentTimeMillis());
            // The row is marked rather than removed so that upload() still has the remote id to
            // delete on the server; the row is dropped after that call.
            values.put("action", 3);
            db.update("note", values, "local_id=" + noteLocalID, null);
            NoteManager.getInstance().fire();
            NoteManager.clean();
        }
    }

    /**
     * Parses a stored json column into a NoteEvent and returns null only when the text is not a
     * valid JSON object. Missing keys fall back to optString's empty string, and audio_length to
     * -1. pictures is an object keyed by index, read from "0" to length-1: {"0":"a.np","1":"b.np"}
     * gives pics [a.np, b.np].
     */
    private static NoteEvent get(String json) {
        NoteEvent event;
        try {
            event = new NoteEvent();
            JSONObject jsonObject = new JSONObject(json);
            event.title = jsonObject.optString("content");
            event.audioLength = jsonObject.optInt("audio_length", -1);
            event.audioPath = jsonObject.optString("audio_path");
            JSONObject picsJO = jsonObject.optJSONObject("pictures");
            if (picsJO != null) {
                int l = picsJO.length();
                for (int i = 0; i < l; i++) {
                    event.pics.add(picsJO.optString(String.valueOf(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            event = null;
        }
        return event;
    }

    /**
     * Inverse of get(String): pictures are written under the keys "0", "1", ... in list order, the
     * layout get(String) reads back. update() compares this output with the stored text to detect
     * edits.
     */
    private static JSONObject get(NoteEvent event) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", event.title);
        jsonObject.put("audio_length", event.audioLength);
        jsonObject.put("audio_path", event.audioPath);
        JSONObject picsJO = new JSONObject();
        int l = event.pics.size();
        for (int i = 0; i < l; i++) {
            picsJO.put(String.valueOf(i), event.pics.get(i));
        }
        jsonObject.put("pictures", picsJO);
        return jsonObject;
    }

    /**
     * The flag is checked and set in one step before the thread starts, so two quick calls start
     * one loop.
     */
    private synchronized void fire() {
        if (running.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // upload() returns true after handling a row and also after a failed request,
                    // so the loop takes the same row again. It stops when there is no Wi-Fi, no
                    // pending row or an unparsable row. Clearing the flag afterwards lets the next
                    // fire() start a new loop.
                    while (upload()) {
                    }
                    running.set(false);
                }
            }).start();
        }
    }

    /**
     * True only when an active network exists and it is Wi-Fi; having no network gives false.
     */
    private boolean isWiFiActive() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Handles one pending row per call: it reads the row, uploads the row's resources, sends the
     * add, modify or delete call, then updates or removes the row. Returning false tells fire() to
     * stop, and returning true tells it to call again.
     */
    public boolean upload() {
        if (!isWiFiActive()) return false;
        NoteTask task = null;
        final SQLiteDatabase rdb = BDatabase.get().getReadableDatabase();
        // Only the oldest pending row of the current account is read (limit 1), so changes go out
        // in update_on order.
        Cursor c = rdb.query("Note", null, "action>0 AND u_code=?", new String[]{AccountManager.getInstance().getChatID()}, null, null, "update_on ASC", "1");
        boolean hasMore = c.getCount() > 0;
        if (hasMore) {
            c.moveToFirst();
            String json = c.getString(c.getColumnIndex("json"));
            NoteEvent event = get(json);
            if (event != null) {
                task = new NoteTask();
                event.localID = c.getLong(c.getColumnIndex("local_id"));
                // Snapshot of update_on; the later writes compare against it to tell whether the
                // note was changed during the upload.
                task.updateOn = c.getLong(c.getColumnIndex("update_on"));
                task.remoteID = c.getString(c.getColumnIndex("remote_id"));
                task.action = c.getInt(c.getColumnIndex("action"));
                event.createOn = c.getLong(c.getColumnIndex("create_on"));
                task.event = event;
            }
        }
        c.close();

        // A row whose json does not parse makes this return false, which ends the loop while the
        // row stays pending.
        if (!hasMore || task == null) {
            return false;
        }

        // Upload audio and pictures first so their remote ids can be attached to the note
        if (task.action == 1 || task.action == 2) {
            String id;
            if (!TextUtils.isEmpty(task.event.audioPath)) {
                if (!isWiFiActive()) return false;
                // A path already in res reuses its id, so a retry after a partial failure does not
                // send the file again.
                id = getResourceRemoteID(task.event.audioPath);
                if (TextUtils.isEmpty(id)) {
                    try {
                        Protocol p = Protocols.addNoteResource(AccountManager.getInstance().getUCode(), false, String.valueOf(task.event.audioLength), new File(task.event.audioPath));
                        JSONObject response = HttpUtil.post(p.toURL()).setParam(p.map).setFileParam(p.fileParams).open().getJSONObject();
                        JSONObject dataJO = response.optJSONObject("data");
                        // A response without data or without nitem_id leaves the audio id unset
                        // and saves nothing, and the note is still sent.
                        if (dataJO == null) {
                            id = "";
                        } else {
                            id = dataJO.optString("nitem_id");
                        }
                        if (!TextUtils.isEmpty(id)) {
                            task.audioRemoteID = id;
                            saveResourceID(task.event.audioPath, id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure in the request returns true, so fire()'s loop takes this row
                        // again.
                        return true;
                    }
                } else {
                    task.audioRemoteID = id;
                }
            }
            ArrayList<String> keys = task.event.pics;
            for (String key : keys) {
                id = getResourceRemoteID(key);
                if (TextUtils.isEmpty(id)) {
                    // Wi-Fi is checked before each file upload so that the loop stops as soon as
                    // Wi-Fi is lost, with the row still pending.
                    if (!isWiFiActive()) return false;
                    File tmpFile = new File(key);
                    // A picture file that no longer exists and has no cached id is skipped, so it
                    // is left out of pictureIds.
                    if (tmpFile.exists()) {
                        try {
                            Protocol p = Protocols.addNoteResource(AccountManager.getInstance().getUCode(), true, null, tmpFile);
                            JSONObject response = HttpUtil.post(p.toURL()).setParam(p.map).setFileParam(p.fileParams).open().getJSONObject();
                            JSONObject dataJO = response.optJSONObject("data");
                            if (dataJO == null) {
                                id = "";
                            } else {
                                id = dataJO.optString("nitem_id");
                            }
                            if (!TextUtils.isEmpty(id)) {
                                task.pictureIds.add(id);
                                saveResourceID(key, id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    }
                } else {
                    task.pictureIds.add(id);
                }
            }
        }

        if (task.action == 1) {
            try {
                // The title is URL-encoded as UTF-8 before it goes into the request.
                Protocol p = Protocols.addNote(AccountManager.getInstance().getUCode(), URLEncoder.encode(task.event.title, "UTF-8"), task.audioRemoteID, task.event.createOn, task.pictureIds);
                JSONObject response = HttpUtil.post(p.toURL()).setParam(p.map).open().getJSONObject();
                // getJSONObject throws when data is missing; that goes to the catch and the row is
                // retried.
                String id = response.getJSONObject("data").optString("note_id");
                final SQLiteDatabase wdb = BDatabase.get().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("action", 0);
                values.put("remote_id", id);
                // Only mark as synced if the note was not edited meanwhile; an edited note keeps
                // the server id and is sent as a modification
                if (wdb.update("note", values, "local_id=? AND update_on=" + task.updateOn, new String[]{String.valueOf(task.event.localID)}) == 0) {
                    // Example: a note queued with update_on 100 and edited at 150 makes the first
                    // update match no row, so this one stores the new remote_id with action 2, and
                    // the next pass sends the version from 150 as a modification.
                    values.put("action", 2);
                    wdb.update("note", values, "local_id=?", new String[]{String.valueOf(task.event.localID)});
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else if (task.action == 2) {
            try {
                Protocol p = Protocols.modifyNote(AccountManager.getInstance().getUCode(), task.remoteID, URLEncoder.encode(task.event.title, "UTF-8"), task.event.createOn, task.audioRemoteID, task.pictureIds);
                HttpUtil.post(p.toURL()).setParam(p.map).open().getJSONObject();
                final SQLiteDatabase wdb = BDatabase.get().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("action", 0);
                // If the note was edited during the call no row matches, so it keeps action 2 with
                // its newer update_on and is sent again.
                wdb.update("note", values, "local_id=? AND update_on=" + task.updateOn, new String[]{String.valueOf(task.event.localID)});
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else if (task.action == 3) {
            final SQLiteDatabase wdb = BDatabase.get().getWritableDatabase();
            // With no remote id there is nothing to delete on the server. A failed server delete
            // returns before the local row is removed, so the deletion is retried.
            if (!TextUtils.isEmpty(task.remoteID)) {
                try {
                    Protocol p = Protocols.deleteNote(AccountManager.getInstance().getUCode(), task.remoteID);
                    HttpUtil.post(p.toURL()).setParam(p.map).open().getJSONObject();
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            }
            wdb.delete("note", "local_id=?", new String[]{String.valueOf(task.event.localID)});
        }

        return true;
    }

    /**
     * Looks up the server id cached for a local file path and returns an empty string when the
     * path has none.
     */
    private String getResourceRemoteID(String path) {
        String result;
        final SQLiteDatabase rdb = BDatabase.get().getReadableDatabase();
        result = "";
        Cursor c = rdb.query("res", null, "path=?", new String[]{path}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(c.getColumnIndex("remote_id"));
        }
        c.close();
        return result;
    }

    private void saveResourceID(String path, String id) {
        final SQLiteDatabase wdb = BDatabase.get().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("remote_id", id);
        // Insert-or-replace: a row that conflicts on a unique key of res is replaced instead of
        // failing.
        wdb.replace("res", null, values);
    }

    /**
     * Compresses the image at path into a new timestamp-named file in the note cache folder, on a
     * new thread. The listener is called on that thread, not the main thread. The file is deleted
     * by the next clean() unless a note lists it by then.
     */
    public void copy(final String path, final SimpleListener<File> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(FileUtil.getCacheFolder(App.getContext(), "note"), System.currentTimeMillis() + ".np");
                File tmpFile = ImageUtil.getCompressBitmap(path, target);
                if (tmpFile != null) {
                    listener.onFinish(tmpFile);
                } else {
                    listener.onError("异常");
                }
            }
        }).start();

    }

    /**
     * Per-row upload state that upload() fills in: the note and its action from the row, the
     * resource ids gathered while uploading, and the update_on snapshot used to detect edits made
     * meanwhile.
     */
    private class NoteTask {
        int action;
        NoteEvent event;
        ArrayList<String> pictureIds = new ArrayList<>();
        String audioRemoteID;
        long updateOn;
        String remoteID;
    }
}
