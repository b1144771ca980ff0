/*
 * Copies the fields of a shelf list item into a BookItem row, inserts it through DBAdapter, and
 * writes the returned row id back into the item.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Puts books on the shelf.
 */
public class ShelfManager {

    /** Adds the book to the shelf database (nothing happens when its file is already there). */
    public void addItem(BookItem2 item) {
        // Items without a file path are dropped and keep their old id.
        if (item == null || item.filePath == null) {
            return;
        }
        BookItem book = new BookItem();
        book.mFile = item.filePath;
        book.mName = item.bookName;
        book.mCoverPath = item.coverPath;
        book.mType = item.type;
        book.mBookID = item.bookId;
        book.mBookSrc = item.source;
        book.mResourceType = item.resourceType;
        book.mClass = item.className;
        item.id = DBAdapter.getInstance().insertBook(book);
    }
}
