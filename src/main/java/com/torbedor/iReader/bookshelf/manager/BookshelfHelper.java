/*
 * Thin singleton front for opens made outside the shelf: it turns the numeric book id into its
 * string form and hands it to ShelfRecordManager, so both ways of opening a book share one opened
 * flag per book.
 */
package com.torbedor.iReader.bookshelf.manager;

/**
 * Shelf bookkeeping for books opened outside the shelf (e.g. straight into the reader); the
 * record is the one {@link ShelfRecordManager} keeps for shelf opens.
 */
public final class BookshelfHelper {

    private static final BookshelfHelper INSTANCE = new BookshelfHelper();

    private BookshelfHelper() {
    }

    public static BookshelfHelper getInstance() {
        return INSTANCE;
    }

    /** Records that the online book {@code bookId} was opened; true when it had been before. */
    public boolean recordOpen(int bookId) {
        return ShelfRecordManager.getInstance().recordOpen(String.valueOf(bookId));
    }
}
