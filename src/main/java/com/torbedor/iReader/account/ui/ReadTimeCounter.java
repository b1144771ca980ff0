/*
 * One shared instance adds reading minutes to SPHelper integers: a running total and one counter
 * per book.
 */
package com.torbedor.iReader.account.ui;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Counts the minutes read per book and in total; the reader adds one minute on every clock tick
 * while a book is open.
 */
public final class ReadTimeCounter {

    private static final String KEY_TOTAL = "read_time_total_min";
    private static final String KEY_BOOK = "read_time_book_min_";

    private static final ReadTimeCounter INSTANCE = new ReadTimeCounter();

    private ReadTimeCounter() {
    }

    public static ReadTimeCounter getInstance() {
        return INSTANCE;
    }

    /**
     * Adds {@code minutes} to the total and to the book's count; an online book is counted by its
     * id, a local one by its file. {@code bookName} is not kept.
     */
    public synchronized void addReadTime(String bookName, String bookFile, int bookId, int minutes) {
        // Zero or negative minutes change nothing.
        if (minutes <= 0) {
            return;
        }
        SPHelper sp = SPHelper.getInstance();
        // Each read-add-write happens inside this synchronized method, so two concurrent calls do
        // not lose minutes.
        sp.setInt(KEY_TOTAL, sp.getInt(KEY_TOTAL, 0) + minutes);
        // For example, bookId 1234 gives the key "read_time_book_min_1234"; bookId 0 with a null
        // file counts only the total.
        String book = bookId > 0 ? String.valueOf(bookId) : bookFile;
        if (book != null) {
            sp.setInt(KEY_BOOK + book, sp.getInt(KEY_BOOK + book, 0) + minutes);
        }
    }
}
