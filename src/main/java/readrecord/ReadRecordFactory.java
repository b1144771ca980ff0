/*
 * Guards the book-to-record conversion against null: a non-null book goes to
 * ReadHistoryItem.fromBookItem, whose result is returned unchanged.
 */
package readrecord;

import com.torbedor.iReader.read.Book.BookItem;

import model.readhistory.ReadHistoryItem;

/**
 * Builds the read history record of a book being opened.
 */
public final class ReadRecordFactory {

    private ReadRecordFactory() {
    }

    /** The record of the current user reading {@code bookItem} now; null without a book. */
    public static ReadHistoryItem fromBookItem(BookItem bookItem) {
        return bookItem == null ? null : ReadHistoryItem.fromBookItem(bookItem);
    }
}
