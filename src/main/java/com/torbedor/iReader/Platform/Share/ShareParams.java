/*
 * Holds per-share options and forwards a book share to the Share singleton, turning the BookItem
 * into its id string, name and book-type label; no listener is passed, so nothing is told when the
 * chooser opens.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * Options for one share, and the shortcut to share a book with them.
 */
public class ShareParams {

    /** Whether the share screen hides its message edit box when several books are shared. */
    public boolean bookShelfMoreBookHideEdit = true;

    public void setBookShelfMoreBookHideEdit(boolean hide) {
        bookShelfMoreBookHideEdit = hide;
    }

    /** Shares {@code book} from the place {@code pos} (see {@link ShareUtil}). */
    public void shareBook(BookItem book, Activity activity, String pos) {
        Share.getInstance().shareBook(activity, String.valueOf(book.mBookID), book.mName,
                ShareUtil.getBookType(book), pos, null);
    }
}
