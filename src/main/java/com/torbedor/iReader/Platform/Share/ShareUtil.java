package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * Labels that tell where a share started and what it shares, sent along with share events.
 */
public final class ShareUtil {

    private ShareUtil() {
    }

    /** Share started on the bookshelf. */
    public static String getPosShelf() {
        return "bookshelf";
    }

    /** "audio" for audio books (types 26 and 27), otherwise "book". */
    public static String getBookType(BookItem book) {
        return book.mType == 26 || book.mType == 27 ? "audio" : "book";
    }

    /** The place a share from the reader comes from. */
    public static String getPosReading() {
        return "reading";
    }

    /** The type of a shared note (idea). */
    public static String getTypeNote() {
        return "note";
    }
}
