/*
 * Keeps per-book end times and first-open times in SPHelper under prefixed keys. setLimitFreeBooks
 * stores the end times, isLimitFree compares them with the clock on every call, and recordOpen
 * writes an open time only while the book is still limit-free and no open time is stored yet.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Books the store gives away for a limited time ("限免"). A book counts as limit-free while its
 * end time, stored per book id, lies in the future; the first open of such a book is recorded.
 * The end times come with the system-init answer (SysInitManager).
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
        // A missing key reads 0, which is never later than now, so books the server never named
        // are not limit-free.
        return SPHelper.getInstance().getLong(KEY_END + bookId, 0L) > System.currentTimeMillis();
    }

    /** As {@link #isLimitFree(String)}. */
    public boolean isLimited(String bookId) {
        return isLimitFree(bookId);
    }

    /** Keeps the end times the server names: {@code [{"bookId":12,"endTime":<ms>}, ...]}. */
    public void setLimitFreeBooks(JSONArray books) {
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            // optString turns a numeric 12 into "12", matching the String ids the other methods
            // get. Entries without bookId are skipped, and a missing endTime stores 0, which reads
            // as not limit-free.
            if (book != null && book.has("bookId")) {
                SPHelper.getInstance().setLong(KEY_END + book.optString("bookId"), book.optLong("endTime"));
            }
        }
    }

    /** Stores when a limit-free book was first opened. */
    public void recordOpen(String bookId) {
        // The open time is written once; later opens of the same book leave the first time in
        // place.
        if (isLimitFree(bookId) && SPHelper.getInstance().getLong(KEY_OPENED + bookId, 0L) == 0L) {
            SPHelper.getInstance().setLong(KEY_OPENED + bookId, System.currentTimeMillis());
        }
    }
}
