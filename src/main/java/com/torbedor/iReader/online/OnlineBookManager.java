/*
 * Singleton that holds the open book's id, a pending-change flag and a keep-open flag, all guarded
 * by the instance lock. The reader calls setCurrentBook when it opens a book. Other screens call
 * onBookChanged. When the reader returns, it reads hasPendingChange and canKeepOpen, then calls
 * clearPendingChange. It calls cancel when it closes the book.
 */
package com.torbedor.iReader.online;

/**
 * The online state of the book open in the reader. Screens that change an online book while it
 * is open behind them (e.g. deleting it from the shelf or the store) report it with
 * {@link #onBookChanged}; the reader checks for such a change when it comes back to the front and
 * closes the book when it can no longer stay open.
 */
public final class OnlineBookManager {

    private static final OnlineBookManager INSTANCE = new OnlineBookManager();

    /** Database id of the book open in the reader, 0 when none is. */
    private long currentBookId;
    /**
     * Set by onBookChanged for the open book only; clearPendingChange resets it together with
     * keepOpen.
     */
    private boolean pendingChange;
    /**
     * Stays true until a removal is reported for the open book.
     */
    private boolean keepOpen = true;

    private OnlineBookManager() {
    }

    public static OnlineBookManager getInstance() {
        return INSTANCE;
    }

    /** The reader opened the book with database id {@code bookId}; earlier changes are dropped. */
    public synchronized void setCurrentBook(long bookId) {
        currentBookId = bookId;
        // Drops any change reported for the book that was open before.
        clearPendingChange();
    }

    /**
     * Reports a change of the book with database id {@code bookId}; {@code removed} says the book
     * is gone, so the reader must close it. Changes of other books are ignored.
     */
    public synchronized void onBookChanged(long bookId, boolean removed) {
        // With no book open (id 0), every report is dropped, so a stale change cannot carry over
        // to the next book opened.
        if (currentBookId == 0 || bookId != currentBookId) {
            return;
        }
        pendingChange = true;
        // Once a removal is reported, a later change that does not remove the book cannot make it
        // keepable again; for example (removed=true) followed by (removed=false) leaves keepOpen
        // false.
        keepOpen = keepOpen && !removed;
    }

    public synchronized boolean hasPendingChange() {
        return pendingChange;
    }

    /** False when a pending change removed the open book. */
    public synchronized boolean canKeepOpen() {
        return keepOpen;
    }

    public synchronized void clearPendingChange() {
        pendingChange = false;
        keepOpen = true;
    }

    /** The reader closes its book: no book is open any more. */
    public synchronized void cancel() {
        currentBookId = 0;
        clearPendingChange();
    }
}
