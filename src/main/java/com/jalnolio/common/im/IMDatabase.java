/*
 * Gives the app one shared SQLiteOpenHelper for stored instant messages, named and versioned by
 * Config, whose single table is literally called DB_IM_NAME. get() builds the instance lazily
 * under a class lock, and onCreate and onUpgrade run the same drop-and-create script.
 */
package com.jalnolio.common.im;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolio.common.Config;
import com.jalnolio.hive.util.App;

public class IMDatabase extends SQLiteOpenHelper {
    
    private static IMDatabase database;

    public IMDatabase() {
        super(App.getContext(), Config.DB_IM_NAME, null, Config.DB_IM_VERSION);
    }

    public static synchronized IMDatabase get() {
        if (database == null) {
            database = new IMDatabase();
        }
        return database;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "DROP TABLE IF EXISTS DB_IM_NAME";
        db.execSQL(query);
        query = "CREATE TABLE DB_IM_NAME (local_id integer primary key autoincrement,remote_id text,target_id text,json text, timestamp integer, read integer, outgoing integer, u_code text);";
        db.execSQL(query);
        // The unique index rejects a second row with the same remote_id, though under SQLite's
        // rules rows whose remote_id is null do not collide.
        query = "CREATE UNIQUE INDEX token_idx ON DB_IM_NAME(remote_id);";
        db.execSQL(query);
    }

    /**
     * Any version change drops the table and recreates it empty, so stored messages are discarded
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS DB_IM_NAME";
        db.execSQL(query);
        query = "CREATE TABLE DB_IM_NAME (local_id integer primary key autoincrement,remote_id text,target_id text,json text, timestamp integer, read integer, outgoing integer, u_code text);";
        db.execSQL(query);
        query = "CREATE UNIQUE INDEX token_idx ON DB_IM_NAME(remote_id);";
        db.execSQL(query);
    }
}
