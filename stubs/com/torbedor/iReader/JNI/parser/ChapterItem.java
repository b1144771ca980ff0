// A plain stand-in for the app's native layout and rendering engine: one entry of a book's catalog.
package com.torbedor.iReader.JNI.parser;

public class ChapterItem {

    public String mName;

    /** 1 for a top-level entry. */
    public int mLevel;

    /** True while the chapter's text is not there (an online chapter not downloaded yet). */
    public boolean mMissing;

    protected int mId;

    /** {@code id}: the chapter's 0-based index in the book. */
    public ChapterItem(int id, String name, int level) {
        mId = id;
        mName = name;
        mLevel = level;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
