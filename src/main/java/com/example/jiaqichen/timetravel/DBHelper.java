/*
 * Stores diary entries, users, drafts and lock settings in a local SQLite database of five tables,
 * which onCreate builds and onUpgrade rebuilds from scratch. Each insert, update, query and delete
 * method opens the database through the helper and builds either a ContentValues or a query with ?
 * parameters, and the queries return plain Java maps instead of cursors. The user table's loggedIn
 * flag is shared state: insertUser and updateUser set it to 1, getCurrentUser reads the rows
 * holding 1, and logOut clears it for the user that getCurrentUser finds.
 */
package com.example.jiaqichen.timetravel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "flower.db";
    public static final String MY_DIARY_TABLE_NAME = "myDiary";
    public static final String OTHER_DIARY_TABLE_NAME = "otherDiary";
    /**
     * Column names double as the keys of the maps that getData, getCurrentUser and getLock return,
     * so renaming a constant changes both the schema and those keys.
     */
    public static final String CONTENT = "content";
    public static final String OWNER_NAME = "ownerName";
    public static final String VIEWER_NAME = "viewerName";
    public static final String Creation_TIME = "creationTime";
    public static final String Received_TIME = "receivedTime";
    public static final String USER_TABLE_NAME = "user";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String LOGGEDIN = "loggedIn";
    public static final String ALIAS = "alias";
    public static final String DRAFT_TABLE_NAME = "draft";
    public static final String LOCK_TABLE_NAME = "lock";
    public static final String USESLOCK = "usesLock";

    public DBHelper(Context context) {
        // Version 106 is compared with the installed version, and raising it runs onUpgrade, which
        // discards every stored diary, user, draft and lock row.
        super(context, DATABASE_NAME , null, 106);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a primary key or unique constraint, so the same row can be inserted
        // twice; the checkDataExists methods let callers test for a row before inserting it.
        db.execSQL("CREATE TABLE " + MY_DIARY_TABLE_NAME + "(" + OWNER_NAME + " TEXT, " + CONTENT + " TEXT, " + Creation_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + OTHER_DIARY_TABLE_NAME + "(" + VIEWER_NAME + " TEXT, " + CONTENT + " TEXT, " + Received_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + USER_TABLE_NAME + "(" + USERNAME + " TEXT, " + PASSWORD + " TEXT, " + LOGGEDIN + " INTEGER, "
                + ALIAS + " TEXT)");
        db.execSQL("CREATE TABLE " + DRAFT_TABLE_NAME + "(" + USERNAME + " TEXT, " + CONTENT + " TEXT)");
        db.execSQL("CREATE TABLE " + LOCK_TABLE_NAME + "(" + USERNAME + " TEXT, " + USESLOCK + " Integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all five tables whatever oldVersion and newVersion are, then recreates them empty;
        // no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS myDiary");
        db.execSQL("DROP TABLE IF EXISTS otherDiary");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS draft");
        db.execSQL("DROP TABLE IF EXISTS lock");
        onCreate(db);
    }

    public boolean insertMyDiary(String ownername, String content, String creationTime){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(OWNER_NAME, ownername);
        contentValues.put(CONTENT, content);
        contentValues.put(Creation_TIME, creationTime);
        db.insert(MY_DIARY_TABLE_NAME, null, contentValues);
        // Returns true whatever db.insert reports, so the result does not show whether the row was
        // written.
        return true;
    }

    public boolean insertOtherDiary(String viewerName, String content, String receivedTime){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTENT, content);
        contentValues.put(VIEWER_NAME, viewerName);
        contentValues.put(Received_TIME, receivedTime);
        db.insert(OTHER_DIARY_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertUser(String username, String password, String alias){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERNAME, username);
        contentValues.put(PASSWORD, password);
        // New users are stored already logged in, so getCurrentUser can return them right after
        // this insert.
        contentValues.put(LOGGEDIN, 1);
        contentValues.put(ALIAS, alias);
        db.insert(USER_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertDraft(String username, String content){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERNAME, username);
        contentValues.put(CONTENT, content);
        db.insert(DRAFT_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertLock(String username, int usesLock){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERNAME, username);
        contentValues.put(USESLOCK, usesLock);
        db.insert(LOCK_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Builds one map per matching diary row, keyed by CONTENT and Creation_TIME; any table value
     * other than MY_DIARY_TABLE_NAME reads otherDiary.
     */
    public ArrayList<HashMap<String , String>> getData(String userName, String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = null;
        if (table.equals(MY_DIARY_TABLE_NAME)) {
            String[] args = new String[]{userName};
            String query = "select * from " + MY_DIARY_TABLE_NAME + " where ownerName =?";
            res = db.rawQuery(query, args);
        } else {
            String[] args = new String[]{userName};
            // Rows whose viewer is 'admin' are returned for every userName, along with the rows
            // addressed to userName itself.
            String query = "SELECT * FROM " + OTHER_DIARY_TABLE_NAME + " where viewerName = 'admin' OR viewerName =?";
            res = db.rawQuery(query, args);
        }
        // On an empty result moveToFirst leaves the cursor past the end, so the loop is skipped
        // and an empty list is returned.
        res.moveToFirst();
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        while (!res.isAfterLast()) {
            HashMap<String, String> temp = new HashMap<>();
            temp.put(CONTENT, res.getString(res.getColumnIndex(CONTENT)));
            if (table.equals(MY_DIARY_TABLE_NAME)) {
                temp.put(Creation_TIME, res.getString(res.getColumnIndex(Creation_TIME)));
            } else {
                // Received entries put their receivedTime under the Creation_TIME key, so callers
                // read both lists with the same key.
                temp.put(Creation_TIME, res.getString(res.getColumnIndex(Received_TIME)));
            }
            results.add(temp);
            res.moveToNext();
        }
        res.close();
        return results;
    }

    /**
     * Each row with loggedIn = 1 overwrites the previous one, so the map holds the last such row;
     * with none it stays empty and get(USERNAME) returns null, which Lock checks to send the user
     * to Landing.
     */
    public HashMap<String, String> getCurrentUser() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + USER_TABLE_NAME + " where loggedIn = 1";
        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();
        HashMap<String, String> result = new HashMap<>();
        while (!res.isAfterLast()) {
            result.put(USERNAME, res.getString(res.getColumnIndex(USERNAME)));
            result.put(ALIAS, res.getString(res.getColumnIndex(ALIAS)));
            result.put(PASSWORD, res.getString(res.getColumnIndex(PASSWORD)));
            res.moveToNext();
        }
        res.close();
        return result;
    }

    /**
     * Returns the content of the last matching draft row, or null when the user has no draft.
     */
    public String getDraft(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + DRAFT_TABLE_NAME + " where " + USERNAME + " =?";
        Cursor res = db.rawQuery(query, new String[] {username});
        res.moveToFirst();
        String result = null;
        while (!res.isAfterLast()) {
            result = res.getString(res.getColumnIndex(CONTENT));
            res.moveToNext();
        }
        res.close();
        return result;
    }

    /**
     * Empty when the user has no lock row; otherwise USESLOCK maps to the value in the last
     * matching row.
     */
    public HashMap<String, Integer> getLock(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + LOCK_TABLE_NAME + " where " + USERNAME + " =?";
        Cursor res = db.rawQuery(query, new String[] {username});
        HashMap<String, Integer> result = new HashMap<>();
        res.moveToFirst();
        while (!res.isAfterLast()) {
            result.put(USESLOCK, res.getInt(res.getColumnIndex(USESLOCK)));
            res.moveToNext();
        }
        res.close();
        return result;
    }

    public void logOut () {
        ContentValues cv = new ContentValues();
        cv.put("loggedIn", 0);
        SQLiteDatabase db = this.getWritableDatabase();
        // The user to log out is looked up before the update, and only that username's rows have
        // loggedIn set to 0.
        String username = getCurrentUser().get(USERNAME);
        db.update("user", cv, "username =? ", new String[] {username});
    }

    public void updateUser(String username, String alias) {

        ContentValues cv = new ContentValues();
        // Sets loggedIn to 1 along with the new alias, so getCurrentUser can return this user
        // after the call.
        cv.put("loggedIn", 1);
        cv.put("alias", alias);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("user", cv, "username =? ", new String[] {username});
    }

    public void updateUserPassword(String username, String password) {
        ContentValues cv = new ContentValues();
        cv.put("password", password);
        SQLiteDatabase db = this.getWritableDatabase();
        // Changes existing rows only; an unknown username leaves the table as it was.
        db.update("user", cv, "username =? ", new String[] {username});
    }

    public void updateLock(String username, int usesLock) {
        ContentValues cv = new ContentValues();
        cv.put(USESLOCK, usesLock);
        SQLiteDatabase db = this.getWritableDatabase();
        // Updates existing rows only, so insertLock must have run for this username or nothing is
        // stored.
        db.update("lock", cv, "username =? ", new String[] {username});
    }

    public boolean checkDataExistsInMyDiary(String ownername, String creationTime) {
        boolean result;
        SQLiteDatabase db = this.getReadableDatabase();
        // An own entry is identified by owner plus creation time; a count of zero means no such
        // row.
        Cursor cursor = db.rawQuery("SELECT * FROM " + MY_DIARY_TABLE_NAME + " WHERE " + OWNER_NAME + " =?  AND " + Creation_TIME + " =? ", new String[]{ownername, creationTime});
        if (cursor.getCount() <= 0) {
            result = false;
            cursor.close();
        } else {
            result = true;
            cursor.close();
        }
        return result;
    }

    public boolean checkDataExistsInOtherDiary(String viewerName, String content) {
        boolean result;
        SQLiteDatabase db = this.getReadableDatabase();
        // A received entry is matched by viewer and exact content text, since the table keeps no
        // other key for it.
        Cursor cursor = db.rawQuery("SELECT * FROM " + OTHER_DIARY_TABLE_NAME + " WHERE " + VIEWER_NAME + " =?  AND " + CONTENT + " =? ", new String[]{viewerName, content});
        if (cursor.getCount() <= 0) {
            result = false;
            cursor.close();
        } else {
            result = true;
            cursor.close();
        }
        return result;
    }

    public boolean checkDataExistsInUser(String username) {
        boolean result;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + USER_TABLE_NAME + " WHERE " + USERNAME + " =?", new String[]{username});
        if (cursor.getCount() <= 0) {
            result = false;
            cursor.close();
        } else {
            result = true;
            cursor.close();
        }
        return result;
    }

    public void deleteFromOtherDiary(String content) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Removes every received entry with this exact content, whichever viewer it belongs to.
        db.delete(OTHER_DIARY_TABLE_NAME, CONTENT + "=?", new String[]{content});

    }

    public void deleteFromMyDiary(String creationTime) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Removes all own entries with this creation time, whatever their owner.
        db.delete(MY_DIARY_TABLE_NAME, Creation_TIME + "=?", new String[]{creationTime});

    }

    public void deleteFromDraft(String username) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Removes every draft row for this user, so a single later insertDraft leaves exactly one
        // draft.
        db.delete(DRAFT_TABLE_NAME, USERNAME + "=?", new String[]{username});

    }

}
