package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Books the store gives away for a limited time ("限免"). A book counts as limit-free while its
 * end time, stored per book id, lies in the future; the first open of such a book is recorded.
 */
public class ShelfLimitManager {

    private static final String KEY_END = "shelf_limit_end_";
    private static final String KEY_OPENED = "shelf_limit_opened_";
    private static final ShelfLimitManager INSTANCE = new ShelfLimitManager();

    private ShelfLimitManager() {
    }

    public static ShelfLimitManager getInstance() {
        return INSTANCE;
    }

    public boolean isLimitFree(String bookId) {
        return SPHelper.getInstance().getLong(KEY_END + bookId, 0L) > System.currentTimeMillis();
    }

    /** Stores when a limit-free book was first opened. */
    public void recordOpen(String bookId) {
        if (isLimitFree(bookId) && SPHelper.getInstance().getLong(KEY_OPENED + bookId, 0L) == 0L) {
            SPHelper.getInstance().setLong(KEY_OPENED + bookId, System.currentTimeMillis());
        }
    }
}
