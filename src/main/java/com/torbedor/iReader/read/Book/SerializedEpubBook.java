/*
 * Marks a serialized EPUB catalog book and reports whether it has ended from the chapter list that
 * CatalogBook keeps.
 */
package com.torbedor.iReader.read.Book;

/**
 * An online EPUB that is still being written: new chapters are added to its list as they come
 * out, until the book is over.
 */
public class SerializedEpubBook extends CatalogBook {

    SerializedEpubBook(String path, BookItem item) {
        super(path, item);
    }

    @Override
    public int getBookType() {
        return BOOK_TYPE_SERIALIZED_EPUB;
    }

    /** The book is over (its chapter list says so). */
    public boolean isBookOver() {
        return isCatalogOver();
    }
}
