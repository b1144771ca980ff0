// A plain stand-in for the app's native layout and rendering engine: a catalog entry of a serial epub book, whose chapter is made of several files.
package com.torbedor.iReader.JNI.parser;

public class SerialEpubChapterItem extends EBK3ChapterItem {

    /** The chapter's files, separated by ';'. */
    public String mChapFiles;

    /** The word count of each file, separated by ';'. */
    public String mChapWords;

    /** The size of each file, separated by ';'. */
    public String mChapSizes;

    public SerialEpubChapterItem(int chapIndex, String name, int level, int wordCount, int editVersion,
            boolean deleted) {
        super(chapIndex, name, wordCount, editVersion, deleted);
        mLevel = level;
    }
}
