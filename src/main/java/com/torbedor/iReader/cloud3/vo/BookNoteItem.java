/*
 * Plain holder of one row of a book's note list; its fields are public, set directly, and the
 * three counts are not checked against each other.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * A book as its note list shows it: its key (the online id, or the MD5 of a local file's name),
 * its name and how many notes it has: highlights, page ideas and both.
 */
public class BookNoteItem {

    public String mUnique;
    public String mBookName;
    public int mNotenums;
    public int mScaleNotenums;
    public int mTotalNoteNum;
}
