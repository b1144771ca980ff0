/*
 * Caches the chapter list read through ReadBook so that repeated catalog calls do not ask the core
 * each time; refreshChapterInfo forces a new read, and releaseChapters clears the cache when the
 * book closes. The class also marks the book as EPUB with embedded fonts and deletes the layout
 * cache file by path.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;

/**
 * An EPUB book, a local file or an online book (then its chapters come as they are needed, see
 * {@link ChapterBook}). It keeps its chapter list while open and a layout cache file
 * ({@link PATH#getBookCachePathNamePostfix}); an online EPUB is sold whole ("pack order").
 */
public class EpubBook extends ChapterBook {

    private ArrayList<ChapterItem> chapters;

    EpubBook(String path, BookItem item) {
        super(path, item);
    }

    @Override
    public int getBookType() {
        return BOOK_TYPE_EPUB;
    }

    @Override
    public boolean isEpub() {
        return true;
    }

    @Override
    public boolean hasEmbeddedFont() {
        return true;
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        if (refresh || chapters == null) {
            // The parent is always asked with refresh true, so this class's cache, not ReadBook's,
            // decides when the core is asked. An empty list obtained before a core was set stays
            // until a refresh or a release.
            chapters = super.getChapterList(true);
        }
        return chapters;
    }

    /** Reads the chapter list from the core again. */
    public void refreshChapterInfo() {
        chapters = super.getChapterList(true);
    }

    /** Forgets the chapter list (the book is closing). */
    public void releaseChapters() {
        chapters = null;
    }

    /** Drops the book's layout cache file. */
    public void closeCache() {
        FILE.delete(PATH.getBookCachePathNamePostfix(mPath));
    }

    /** An online EPUB is bought as a whole. */
    public boolean isPackOrder() {
        return !isLocalBook();
    }
}
