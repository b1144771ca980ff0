/*
 * Singleton throttle around BookUpdateChecker: init loads the time of the last check from
 * SPHelper, and refresh compares it with the clock before starting an automatic check. Call init
 * first; otherwise lastCheck stays 0 and the first refresh always checks.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.chap.BookUpdateChecker;

/**
 * Runs the automatic check for new chapters of the shelf's books at most once every
 * {@link #INTERVAL_MS} (the user can still refresh by hand).
 */
public class ShelfUpdater {

    /**
     * 6 hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    static final long INTERVAL_MS = 6 * 60 * 60 * 1000L;
    private static final String KEY_LAST_CHECK = "shelf_update_last_check";
    private static final ShelfUpdater INSTANCE = new ShelfUpdater();

    private long lastCheck;

    private ShelfUpdater() {
    }

    public static ShelfUpdater getInstance() {
        return INSTANCE;
    }

    /** Reads when the last check ran. */
    public void init() {
        lastCheck = SPHelper.getInstance().getLong(KEY_LAST_CHECK, 0L);
    }

    /** Starts a check when the last one is older than the interval. */
    public void refresh() {
        long now = System.currentTimeMillis();
        if (now - lastCheck < INTERVAL_MS) {
            return;
        }
        // Saved before the check starts, so a check that fails still waits a full interval before
        // the next one.
        lastCheck = now;
        SPHelper.getInstance().setLong(KEY_LAST_CHECK, now);
        BookUpdateChecker.getInstance().setManual(false);
        BookUpdateChecker.getInstance().checkUpdate();
    }
}
