// A plain stand-in for the app's native layout and rendering engine: the part that draws selections, highlights and
// bookmarks over the pages. It draws nothing; it keeps what it is handed, and its handler (the
// reader's) is where LayoutCore sends its messages.
package com.torbedor.iReader.JNI.runtime;

import android.os.Handler;

import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.List;

public class HighLighter {

    /** How a selection is made: coloured, or underlined. */
    public enum SelectMode {
        color, line
    }

    final Handler handler;
    private LayoutCore core;
    private Object ideaManager;
    private Object insertAdListener;
    private boolean vertical;
    private int width;
    private int height;
    private boolean nightMode;
    private int selectColor;
    private ArrayList<BookMark> bookMarks = new ArrayList<>();

    public HighLighter(Handler handler) {
        this.handler = handler;
    }

    public void setCore(LayoutCore core) {
        this.core = core;
    }

    /** The reader's IdeaManager. */
    public void setIdeaManager(Object ideaManager) {
        this.ideaManager = ideaManager;
    }

    public void setInsertAdListener(Object listener) {
        insertAdListener = listener;
    }

    public void setIsVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setCurrentWidth(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setNightMode(boolean night) {
        nightMode = night;
    }

    public void setSelectColor(int color) {
        selectColor = color;
    }

    /** The book's bookmarks (a null list keeps none). */
    public void setBookMarks(List<BookMark> marks) {
        bookMarks = marks == null ? new ArrayList<>() : new ArrayList<>(marks);
    }

    public ArrayList<BookMark> getBookMarks() {
        return bookMarks;
    }

    public void clearPicture() {
    }

    public void recycle() {
        core = null;
        bookMarks = new ArrayList<>();
    }
}
