/*
 * Plain fields of one bookmark row; ReadBook.addBookMark fills them, with mPercent as the part of
 * the book read.
 */
package com.torbedor.iReader.read.Book;

/**
 * A bookmark in a book: its position ("chapter:offset"), the text it starts at and when it was made.
 */
public class BookMark {

    public long mID;

    public long mBookID;

    public String mPositon;

    public String mSummary;

    public long mDate;

    public float mPercent;
}
