// A plain stand-in for the app's native layout and rendering engine: a catalog entry of an EBK3 (online, per-chapter) book.
package com.torbedor.iReader.JNI.parser;

public class EBK3ChapterItem extends ChapterItem {

    public int mWordCount;

    protected int mEditVersion;

    protected boolean mDeleted;

    public EBK3ChapterItem(int chapIndex, String name, int wordCount, int editVersion, boolean deleted) {
        super(chapIndex, name, 1);
        mWordCount = wordCount;
        mEditVersion = editVersion;
        mDeleted = deleted;
    }

    public int getChapIndex() {
        return mId;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
