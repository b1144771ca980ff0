/*
 * Lazily opened SQLite wrapper. The query and statement helpers first call open, which calls the
 * subclass's init only when mDB is missing or closed. open and close are synchronized on the
 * adapter. The transaction commit and end methods never reopen, and act only on a database that is
 * open and inside a transaction.
 */
package com.torbedor.iReader.DB;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the app's small SQLite stores. A subclass opens its database in {@link #init()} and
 * stores it in {@link #mDB}; the helpers here reopen it through {@link #init()} when it was
 * closed, and do nothing (or return null/false) when it cannot be opened.
 */
public abstract class AbsDBAdapter {

    /**
     * Set by init. It can stay null when opening failed, and the helpers treat that as having no
     * database.
     */
    protected SQLiteDatabase mDB;

    /** Opens the database and sets {@link #mDB}. */
    public abstract void init();

    public synchronized void open() {
        if (mDB == null || !mDB.isOpen()) {
            init();
        }
    }

    public synchronized void close() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
        }
    }

    /**
     * Reopens if needed and returns mDB, which may still be null afterwards.
     */
    private SQLiteDatabase db() {
        open();
        return mDB;
    }

    public void beginTransaction() {
        SQLiteDatabase db = db();
        if (db != null) {
            db.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        // Reads mDB directly, because a reopened connection would hold no transaction to commit.
        SQLiteDatabase db = mDB;
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        SQLiteDatabase db = mDB;
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.endTransaction();
        }
    }

    /** Runs a statement; false when it failed. */
    public boolean execSQL(String sql) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        try {
            db.execSQL(sql);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Cursor rawQuery(String sql, String[] args) {
        SQLiteDatabase db = db();
        // Returns null when there is no database. Otherwise the caller must close the cursor.
        return db == null ? null : db.rawQuery(sql, args);
    }
}
