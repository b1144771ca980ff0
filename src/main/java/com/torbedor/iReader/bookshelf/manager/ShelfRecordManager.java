/*
 * Stores one boolean per book id in SPHelper under a prefixed key; this class only ever sets it to
 * true and never clears it.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Remembers which online books were opened from the shelf at least once.
 */
public class ShelfRecordManager {

    private static final String KEY_PREFIX = "shelf_opened_";
    private static final ShelfRecordManager INSTANCE = new ShelfRecordManager();

    private ShelfRecordManager() {
    }

    public static ShelfRecordManager getInstance() {
        return INSTANCE;
    }

    /** Records that the book was opened; returns true when it had been opened before. */
    public synchronized boolean recordOpen(String bookId) {
        // The method is synchronized, so the read and the write form one step and two threads
        // opening the same book cannot both get false.
        String key = KEY_PREFIX + bookId;
        boolean before = SPHelper.getInstance().getBoolean(key, false);
        if (!before) {
            SPHelper.getInstance().setBoolean(key, true);
        }
        return before;
    }
}
