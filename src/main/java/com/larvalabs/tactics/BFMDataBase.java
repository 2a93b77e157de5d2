/*
 * Stores rows of a name, an integer key and up to two text values in one SQLite table, and reads
 * them back in insertion order. Call open before createAlert, fetchAllAlerts or deleteAlert,
 * because all three use the database that open obtains. onCreate builds the table the first time
 * the helper opens the file.
 */
package com.larvalabs.tactics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Rows of up to two text values under a name and a key; Tactics keeps its campaign progress here.
 */
public class BFMDataBase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bfm.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "alerts";
    private static final String[] VALUE_COLUMNS = {"value0", "value1"};
    private static final String WHERE_NAME_AND_KEY = "name = ? AND key = ?";

    /**
     * Null until open is called.
     */
    private SQLiteDatabase db;

    public BFMDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, key INTEGER, "
                + VALUE_COLUMNS[0] + " TEXT, " + VALUE_COLUMNS[1] + " TEXT)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * values may hold at most two entries, which fill value0 and then value1; a third entry would
     * index past VALUE_COLUMNS. A shorter array leaves the remaining column null.
     */
    public void createAlert(String name, int key, String[] values) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("key", key);
        for (int i = 0; i < values.length; i++) {
            row.put(VALUE_COLUMNS[i], values[i]);
        }
        db.insert(TABLE, null, row);
    }

    /**
     * The cursor's columns are the stored values in the order they were given, oldest row first.
     */
    public Cursor fetchAllAlerts(String name, int key) {
        // The key is matched as its decimal string. Ordering by _id, which AUTOINCREMENT only ever
        // increases, gives insertion order.
        return db.query(TABLE, VALUE_COLUMNS, WHERE_NAME_AND_KEY, new String[]{name, "" + key}, null, null, "_id");
    }

    /**
     * Removes the row at that position among the name and key's rows, 0 being the oldest.
     */
    public void deleteAlert(String name, int key, int position) {
        Cursor c = db.query(TABLE, new String[]{"_id"}, WHERE_NAME_AND_KEY, new String[]{name, "" + key}, null, null, "_id");
        // A position past the last row moves nothing and deletes nothing. Example: with three
        // rows, position 2 removes the newest.
        if (c.moveToPosition(position)) {
            db.delete(TABLE, "_id = ?", new String[]{c.getString(0)});
        }
        c.close();
    }
}
