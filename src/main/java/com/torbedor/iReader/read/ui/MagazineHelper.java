/*
 * Reads the saved issue number for the open magazine from SPHelper and asks LayoutCore to go to
 * that chapter. The 1-based record becomes the 0-based chapter index. Nothing is written here;
 * load only reads the record and changes the page. It returns true when the reader is already on
 * that issue or the jump succeeds.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;

/**
 * The reading record of a magazine (a book whose resource type is 1; its issues are its chapters).
 * The record is the number (1-based) of the issue last read, kept in the preferences under the
 * magazine's resource id. {@link #load()} goes back to that issue, when the open magazine has it.
 */
public class MagazineHelper {

    private final Activity_BookBrowser_TXT activity;
    private final LayoutCore core;
    private final ReadBook book;

    public MagazineHelper(Activity_BookBrowser_TXT activity, LayoutCore core, ReadBook book) {
        this.activity = activity;
        this.core = core;
        this.book = book;
    }

    /** Goes to the issue last read. False when there is no record or the issue is not in the book. */
    public boolean load() {
        BookItem item = book == null ? null : book.getBookItem();
        if (item == null || core == null || activity == null || activity.isFinishing()) {
            return false;
        }
        // A missing key reads as 0, which counts as no record.
        int issue = SPHelper.getInstance().getInt(String.valueOf(resourceId(item)), 0);
        // Example: a record of 5 in a magazine of 4 issues fails here; a record of 4 goes to
        // chapter index 3.
        if (issue <= 0 || issue > core.getCatalogCount()) {
            return false;
        }
        // Already on that issue: no jump is made, and it still counts as success.
        if (core.getChapIndexCur() == issue - 1) {
            return true;
        }
        return core.onGotoChap(issue - 1);
    }

    /**
     * The magazine's resource id. The reader keys the record by BookItem.mResourceId, which
     * BookItem does not have yet; until it does, the book id stands for it.
     */
    private static int resourceId(BookItem item) {
        return item.mBookID;
    }
}
