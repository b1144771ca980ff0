package com.torbedor.iReader.voice.entity;

/**
 * The chapter the voice player is playing.
 */
public class ChapterBean {

    public int mBookId;
    public String mBookName;
    public int mChapterId;
    public String mChapterName;
    /** 26 audio book, 27 club (read aloud). */
    public int mType;
    /** Local file of the chapter; may not exist for online chapters. */
    public String mFilePath;
}
