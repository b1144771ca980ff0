/*
 * Runs a raw select of every row and column of the book table and hands back the open cursor.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * Query over all shelf books (table booklist, all columns: path, type, coverpath, bookid,
 * downtotalsize ...). The caller closes the cursor.
 */
public class ShelfBookQuery {

    public Cursor queryBooks() {
        return DBAdapter.getInstance().execRawQuery("select * from " + DBAdapter.TABLE_BOOK);
    }
}
