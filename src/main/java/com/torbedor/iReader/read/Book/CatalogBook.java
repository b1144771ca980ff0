/*
 * Chapter-by-chapter variant of EpubBook whose checks rest on two facts: whether a chapter's file
 * exists on disk, and whether the store's FeeInfo says the whole book is free. A downloaded
 * chapter counts as paid for, which is how isChapterNeedFee lets it be read.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.app.PATH;

import java.io.File;

import app.feeinfo.FeeInfo;

/**
 * An online EPUB (shelf type 24) with a chapter list: each chapter is a file of its own
 * ({@link PATH#getChapPathName}), downloaded when it is first read. Chapters of a book that is
 * not free must be paid for unless already downloaded (bought).
 */
public class CatalogBook extends EpubBook {

    CatalogBook(String path, BookItem item) {
        super(path, item);
    }

    /** Sold by chapter, not as a whole. */
    @Override
    public boolean isPackOrder() {
        return false;
    }

    /** Chapter {@code index} (0-based) is not on the device yet. */
    public boolean needDownload(int index) {
        // Chapter files are numbered from 1, so index 0 checks file 1.
        return !new File(PATH.getChapPathName(mBookItem.mBookID, index + 1)).exists();
    }

    /** Chapter {@code chapterId} (the catalog's 0-based id) is not on the device yet. */
    public boolean isChapterMissing(int chapterId) {
        return needDownload(chapterId);
    }

    /**
     * Chapter {@code index} (0-based) is sold: the book is not known to be free. Until the store
     * answered, every chapter counts as sold.
     */
    public boolean isFeeChapter(int index) {
        FeeInfo fee = getFeeInfo();
        // The index is not read; one FeeInfo covers every chapter, so either all chapters are sold
        // or none is.
        return fee == null || !fee.isFree;
    }

    /** Chapter {@code index} (0-based, as the core names it) must be paid before it is read: sold and not yet downloaded. */
    public boolean isChapterNeedFee(int index) {
        return isFeeChapter(index) && needDownload(index);
    }

    /** The author finished the book (its chapter list says so). */
    public boolean isCompleted() {
        return isCatalogOver();
    }
}
