/*
 * Plain data holder for one shelf row, filled by DBAdapter queries and by ReadBook, with pinyin
 * helpers for searching and sorting by the book's name. The fields are public and unchecked; a new
 * item has mID and mBookID 0, which ReadBook reads as not on the shelf and as a local book.
 */
package com.torbedor.iReader.read.Book;

import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

/**
 * A book row of the shelf database (table booklist).
 */
public class BookItem {

    /** Row id. */
    public long mID;
    /** Online book id; 0 for a local file. */
    public int mBookID;
    public String mName;
    /**
     * The file path; DBAdapter.queryBook looks the row up by it, and ReadBook needs it non-empty
     * to add or refresh the row.
     */
    public String mFile;
    public String mCoverPath;
    public String mAuthor;
    /** File type, see BookItem2.type. */
    public int mType;
    /** Where the book came from; 2 = bought or downloaded from the store. */
    public int mBookSrc;
    public int mResourceType;
    /** Folder class ("书架" for the shelf itself). */
    public String mClass;
    /** Last read time, ms. */
    public long mReadTime;
    /**
     * A core position string; ReadBook replaces it with the position saved on the device when one
     * exists.
     */
    public String mReadPosition;
    public int mDownStatus;
    public int mDownProgress;
    /** The magazine's resource id (its issues are the chapters). */
    public int mResourceId;
    /** 1 when the serial book is finished, 0 while chapters still come. */
    public int mBookOverStatus;
    /** Chapters the store has that the book lacks yet. */
    public int mNewChapCount;
    /** 1 when the next paid chapters are bought without asking. */
    public int mAutoOrder;
    /** Where the book's file is downloaded from. */
    public String mDownUrl;
    /** The book is read without being kept on the shelf. */
    public boolean mShelfHide;

    /** A magazine is a book of resource type 1. */
    public boolean isMagazine() {
        return mResourceType == 1;
    }

    /** Initials of the name's pinyin, e.g. "xyj" for 西游记. */
    public String getPinYin() {
        // Initials come from each space-separated piece of getPinYinWords; a null or empty result
        // gives "", and empty pieces from repeated spaces are skipped.
        String all = SearchLocalBookUtil.getPinYinWords(mName);
        if (TextUtils.isEmpty(all)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : all.split(" ")) {
            if (word.length() > 0) {
                sb.append(word.charAt(0));
            }
        }
        return sb.toString();
    }

    /** The name's full pinyin, e.g. "xiyouji". */
    public String getPinYinALL() {
        return toPinYin(mName);
    }

    /** Full pinyin of any text, lower case, no spaces; used as the sort key. */
    public static String toPinYin(String text) {
        return SearchLocalBookUtil.getPinYin(text);
    }
}
