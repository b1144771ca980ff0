/*
 * Thin subclass that exposes the shared highlight code as createHighlight and passes the sync
 * choice to ReadBook, where the stored highlight list and idea syncing live.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

/**
 * A book whose text can be picked and highlighted (plain text files).
 */
public class HighlightableBook extends ReadBook {

    HighlightableBook(String path, BookItem item) {
        super(path, item);
    }

    /**
     * Highlights the text picked in the core in {@code color}, with {@code remark} as its note,
     * and returns it; {@code sync} also sends its idea to the server. Null when nothing is picked.
     */
    public BookHighLight createHighlight(String remark, int color, boolean sync) {
        return highlightSelection(remark, color, sync);
    }
}
