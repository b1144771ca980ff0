/*
 * Times reading sessions of online books on one shared, synchronized instance. openBook records
 * the book id and a start time from the elapsed-real-time clock. closeBook adds the span to a
 * per-user, per-book total in SPHelper and then ends the session. One session is tracked at a
 * time, so a second openBook replaces the first without saving it. Sessions flagged as read from
 * the cache also raise a counter under its own key.
 */
package com.torbedor.iReader.account;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Times a user's reading sessions of an online book (from the reader coming to the front to it
 * closing or going to the back), adding each session's length to the user's total for the book.
 * Sessions in which chapters were read from the cache are counted as well.
 */
public final class ExperienceOpenBookManager {

    private static final String KEY_READ_MS = "experience_read_ms_";
    private static final String KEY_CACHE_SESSIONS = "experience_cache_sessions_";

    private static final ExperienceOpenBookManager INSTANCE = new ExperienceOpenBookManager();

    /** Online book id of the running session, 0 when none runs. */
    private int bookId;
    private long startTime;

    private ExperienceOpenBookManager() {
    }

    public static ExperienceOpenBookManager getInstance() {
        return INSTANCE;
    }

    /** Starts a session for {@code item}; local books (no online id) are not timed. */
    public synchronized void openBook(BookItem item) {
        if (item == null || item.mBookID <= 0) {
            return;
        }
        bookId = item.mBookID;
        // elapsedRealtime keeps counting through deep sleep and is not moved by wall-clock
        // changes, so the spans stay right across them.
        startTime = SystemClock.elapsedRealtime();
    }

    /** True while a session runs. */
    public synchronized boolean isExperiencing() {
        return bookId > 0;
    }

    /** Same as {@link #isExperiencing()}: an online book is in a session. */
    public boolean isExperience() {
        return isExperiencing();
    }

    /**
     * Ends the session of {@code item} and adds its length to {@code userName}'s total for the
     * book; {@code fromCache} says chapters were read from the cache in it. A session of another
     * book is left running.
     */
    public synchronized void closeBook(String userName, BookItem item, boolean fromCache) {
        if (item == null || item.mBookID != bookId || bookId <= 0) {
            return;
        }
        // E.g. user u1 and book 42 give the keys experience_read_ms_u1_42 and
        // experience_cache_sessions_u1_42; an empty or null user gives the suffix _42.
        String key = (TextUtils.isEmpty(userName) ? "" : userName) + "_" + bookId;
        SPHelper sp = SPHelper.getInstance();
        // max keeps a negative span out of the stored total.
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startTime);
        sp.setLong(KEY_READ_MS + key, sp.getLong(KEY_READ_MS + key, 0) + elapsed);
        if (fromCache) {
            sp.setInt(KEY_CACHE_SESSIONS + key, sp.getInt(KEY_CACHE_SESSIONS + key, 0) + 1);
        }
        bookId = 0;
        startTime = 0;
    }
}
