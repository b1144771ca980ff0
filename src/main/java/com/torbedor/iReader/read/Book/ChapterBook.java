/*
 * Adds store-related state to a highlightable book: a FeeInfo fetched asynchronously through
 * FeeInfoLoader, an ad tag set by the chapter end page, and per-chapter likes kept in SPHelper.
 * Callers must call loadChapterFeeInfo and wait for the answer; until it arrives getFeeInfo is
 * null, which CatalogBook reads as a book that is sold.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.core.fee.FeeChecker;

import app.feeinfo.FeeInfo;
import app.reward.FeeInfoLoader;

/**
 * A book whose chapters can come from the store as they are needed (online books; a local file
 * of the kind has none to fetch): the store says whether the user owns it, whether it is free and
 * how it is sold, and chapters can be liked.
 */
public class ChapterBook extends HighlightableBook {

    private static final String KEY_LIKED = "chapter_liked_";

    /**
     * Volatile, so a value the loader's callback writes is seen by code that reads it on another
     * thread.
     */
    private volatile FeeInfo mFeeInfo;
    private String mAdTag;

    ChapterBook(String path, BookItem item) {
        super(path, item);
    }

    @Override
    public int getBookType() {
        return BOOK_TYPE_CHAPTER;
    }

    /** Asks the store how the book is sold to this user (free, owned, fee unit). */
    public void loadChapterFeeInfo() {
        if (isLocalBook()) {
            return;
        }
        new FeeInfoLoader().queryFeeInfo(String.valueOf(mBookItem.mBookID), new FeeInfoLoader.FeeInfoCallback() {
            @Override
            public void onFeeInfo(FeeInfo fee) {
                mFeeInfo = fee;
                // The answer is also recorded with FeeChecker under the store id; a failure leaves
                // the earlier value in place, which is null at first.
                FeeChecker.recordFeeInfo(mBookItem.mBookID, fee);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /** The store's answer, null until it came. */
    public FeeInfo getFeeInfo() {
        return mFeeInfo;
    }

    /** Asks the core again for the current chapter's added page (likes, author's words). */
    public void loadPatchInfo() {
        if (mLayoutCore != null) {
            mLayoutCore.reloadChapterPatchItem(true);
        }
    }

    /** The ad tag the chapter end page names. */
    public void setAdTag(String tag) {
        mAdTag = tag;
    }

    public String getAdTag() {
        return mAdTag;
    }

    /** Likes chapter {@code chapterNum} (1-based); each chapter once. */
    public boolean likeChapter(int chapterNum) {
        // The key joins the store id and the chapter number, so book 12 chapter 3 gives
        // "chapter_liked_12_3"; a second like finds the key set and returns false.
        String key = KEY_LIKED + mBookItem.mBookID + "_" + chapterNum;
        if (SPHelper.getInstance().getBoolean(key, false)) {
            return false;
        }
        SPHelper.getInstance().setBoolean(key, true);
        return true;
    }

    public boolean isChapterLiked(int chapterNum) {
        return SPHelper.getInstance().getBoolean(KEY_LIKED + mBookItem.mBookID + "_" + chapterNum, false);
    }
}
