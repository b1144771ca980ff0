/*
 * Reads how many notes of a book are still unseen from the app's preferences, under one key per
 * book built from a fixed prefix and the book id.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The number of new notes of a book not seen yet, which the reader's menu marks with a red dot.
 * It is kept in the preferences under the book's id.
 */
public class RedPointCounter {

    private static final String KEY_COUNT = "red_point_note_count_";

    private RedPointCounter() {
    }

    public static int getCount(int bookId) {
        // A missing key reads as 0 and a negative stored value is clamped to 0; for book 42 the
        // key is red_point_note_count_42.
        return Math.max(0, SPHelper.getInstance().getInt(KEY_COUNT + bookId, 0));
    }
}
