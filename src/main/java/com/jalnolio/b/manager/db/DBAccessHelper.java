/*
 * Stores text feedback rows in a local SQLite database and reads them back as Message objects for
 * one user. getInstance hands out one shared helper built on the application context. The insert
 * and query methods both go through getDatabase, which opens the writable connection once and then
 * reuses it. The table layout comes from IssueFeedbackColumn.
 */
package com.jalnolio.b.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolio.b.model.Message;

import java.util.ArrayList;

public class DBAccessHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "DECORATION.db";
    private static final int DB_VERSION = 1;

    private static DBAccessHelper sInstance;

    /**
     * Synchronized so concurrent first calls create only one helper.
     */
    public synchronized static DBAccessHelper getInstance(Context context) {
        if( sInstance == null ){
            sInstance = new DBAccessHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public DBAccessHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private SQLiteDatabase mDatabase;

    /**
     * Synchronized so the connection is opened only once, even when threads race.
     */
    private synchronized SQLiteDatabase getDatabase(){
        if (null == mDatabase){
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db){
        // Drops any existing table first so that the CREATE statement from getTableCreator cannot
        // fail on a leftover table.
        String sql = "DROP TABLE IF EXISTS IssueFeedback";
        db.execSQL(sql);

        IssueFeedbackColumn issueFeedbackColumn = IssueFeedbackColumn.newInstance();
        db.execSQL(issueFeedbackColumn.getTableCreator());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public void insertIssueFeedback( String text, int face, long time, String username){
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put(IssueFeedbackColumn.FACE, face);
        values.put(IssueFeedbackColumn.TEXT, text);
        values.put(IssueFeedbackColumn.TIME, time);
        values.put(IssueFeedbackColumn.USER_NAME, username);

        db.insert(IssueFeedbackColumn.TABLE_NAME, null, values);
    }

    public ArrayList<Message> getFeedbacksFromDB(String username){
        SQLiteDatabase db = getDatabase();

        ArrayList<Message> list = new ArrayList<Message>();

        // The user name is bound as a parameter, and no ordering is given.
        Cursor cursor = db.query(IssueFeedbackColumn.TABLE_NAME, null, IssueFeedbackColumn.USER_NAME + "=?", new String[]{username}, null, null, null);
        if (null != cursor){
            try{
                cursor.moveToFirst();
                // On an empty result, moveToFirst leaves the cursor past the end, so an empty list
                // is returned.
                while (!cursor.isAfterLast()){
                    String text = cursor.getString(cursor.getColumnIndex(IssueFeedbackColumn.TEXT));
                    int face = cursor.getInt(cursor.getColumnIndex(IssueFeedbackColumn.FACE));
                    long time = cursor.getLong(cursor.getColumnIndex(IssueFeedbackColumn.TIME));

                    Message info = new Message();
                    // A stored face of 0 becomes OUTGOING, and any other value, such as 1, becomes
                    // INCOMING.
                    if (face == 0)
                        info.face = Message.Face.OUTGOING;
                    else
                        info.face = Message.Face.INCOMING;
                    info.contentType = Message.ContentType.TEXT;
                    info.content = text;
                    info.sentTime = time;

                    list.add(info);

                    cursor.moveToNext();
                }
            }finally {
                // Runs even if reading a column throws, so a non-null cursor is closed in every
                // case.
                cursor.close();
            }
        }

        return list;
    }
}
