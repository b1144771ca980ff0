/*
 * Works out whether a chapter of a chapter-packed online book still has to be fetched by checking
 * for its file at the path PATH.getChapPathName builds from the book id and a 1-based chapter
 * number. The static form first looks the shelf entry up from a book file, while the instance form
 * uses its own BookItem.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * An online book in chapter parts (shelf type 10, the chapter-packed format): each chapter is
 * fetched as a file of its own ({@link PATH#getChapPathName}) when it is first read, or all of
 * them at once for reading offline.
 */
public class SerialEpubBook extends ChapterBook {

    SerialEpubBook(String path, BookItem item) {
        super(path, item);
    }

    @Override
    public int getBookType() {
        return BOOK_TYPE_SERIAL_EPUB;
    }

    /**
     * Chapter {@code chapterId} (the catalog's 0-based id) of the shelf book whose file is
     * {@code bookFile} is not on the device yet; false for a book not on the shelf or not online.
     */
    public static boolean isChapterMissing(String bookFile, int chapterId) {
        BookItem item = DBAdapter.getInstance().queryBook(bookFile);
        // A null entry or an id of 0 or less ends the check early with false, so no file path is
        // ever built for it.
        return item != null && item.mBookID > 0
                && !new File(PATH.getChapPathName(item.mBookID, chapterId + 1)).exists();
    }

    /** Chapter {@code index} (0-based) is not on the device yet. */
    public boolean needDownload(int index) {
        // Chapter files are numbered from 1, so index 0 checks file number 1.
        return !new File(PATH.getChapPathName(mBookItem.mBookID, index + 1)).exists();
    }
}
