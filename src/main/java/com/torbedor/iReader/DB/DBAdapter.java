package com.torbedor.iReader.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;

/**
 * The bookshelf database: one SQLite table with a row per book on the shelf.
 */
public class DBAdapter {

    private static final String DB_NAME = "bookshelf.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_BOOK = "booklist";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_ORDER = "shelfOrder";

    private static volatile DBAdapter instance;

    private final SQLiteOpenHelper helper;

    private DBAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOK + " ("
                        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_NAME + " TEXT, "
                        + COLUMN_PATH + " TEXT UNIQUE, "
                        + COLUMN_ORDER + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns the file paths of all shelf books in shelf order; an empty list when the shelf is
     * empty or the database cannot be read.
     */
    public synchronized ArrayList<String> queryALLBook() {
        ArrayList<String> books = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_BOOK, new String[]{COLUMN_PATH},
                    null, null, null, null, COLUMN_ORDER + " ASC, " + COLUMN_ID + " ASC");
            while (cursor.moveToNext()) {
                books.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return books;
    }
}
