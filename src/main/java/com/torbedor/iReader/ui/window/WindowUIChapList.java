/*
 * Holds static fields that carry the contents window's last tab and its bookmark and note list
 * scroll positions from one opening to the next. The private constructor means the class is used
 * only through these fields.
 */
package com.torbedor.iReader.ui.window;

/**
 * 目录窗口（目录/书签/笔记三页）在两次打开之间记住的状态：上次所在的页和书签、笔记列表的滚动位置。
 * 打开新书时由阅读页清零。
 */
public final class WindowUIChapList {

    /** 目录页 */
    public static final int CHAPTER_INDEX = 0;

    /** 上次所在的页 */
    public static int gTabIndex = CHAPTER_INDEX;
    /** 书签列表第一个可见项及其顶部偏移 */
    public static int gMarkLastIndex;
    public static int gMarkLastOffset;
    /** 笔记列表第一个可见项及其顶部偏移 */
    public static int gNotesLastIndex;
    public static int gNotesLastOffset;

    private WindowUIChapList() {
    }
}
