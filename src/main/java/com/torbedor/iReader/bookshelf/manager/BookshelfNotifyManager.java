/*
 * Singleton that writes one long server setting into SPHelper under a fixed key; this class only
 * stores the value and has no getter.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Server setting for the cloud-shelf notice shown after shelf edits: the time (server value,
 * 0 = never) from which the "books changed" notice is shown.
 */
public class BookshelfNotifyManager {

    private static final String KEY_CUT_NOTIFY = "bookshelf_cut_notify";
    private static final BookshelfNotifyManager INSTANCE = new BookshelfNotifyManager();

    private BookshelfNotifyManager() {
    }

    public static BookshelfNotifyManager getInstance() {
        return INSTANCE;
    }

    public void setCutNotify(long value) {
        // Overwrites any earlier value, so the last value the server sent is the one kept.
        SPHelper.getInstance().setLong(KEY_CUT_NOTIFY, value);
    }
}
