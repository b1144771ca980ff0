/*
 * Drives the page view directly through its animator and enabled flag. It redraws through
 * HighLighter, LayoutCore and the view's render request. changeState cancels any slide in progress
 * before acting, so a later state always wins over an earlier animation. refresh pushes the
 * bookmarks to the highlighter, clears its picture, lets the core lay the page out again and then
 * asks the view to render.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.ReadBook;

/**
 * Keeps the page view of the open book in its state. {@link #STATE_NORMAL}: the page is back in
 * place (a page pushed up or down, e.g. by a panel, slides back) and takes touches;
 * {@link #STATE_LOCKED}: the page stays where it is and takes no touches. {@link #refresh()} draws
 * the page again with the book's current bookmarks.
 */
public class PageController {

    /**
     * changeState ignores any value other than these two.
     */
    public static final int STATE_LOCKED = 0;
    public static final int STATE_NORMAL = 1;

    /**
     * Length of the slide back, in milliseconds.
     */
    private static final int SLIDE_DURATION = 200;

    private final Activity_BookBrowser_TXT activity;
    private final BookView bookView;
    private final HighLighter highLighter;
    private final LayoutCore core;
    private final ReadBook book;

    public PageController(Activity_BookBrowser_TXT activity, BookView bookView, HighLighter highLighter,
                          LayoutCore core, ReadBook book) {
        this.activity = activity;
        this.bookView = bookView;
        this.highLighter = highLighter;
        this.core = core;
        this.book = book;
    }

    public void changeState(int newState) {
        if (bookView == null) {
            return;
        }
        if (newState == STATE_NORMAL) {
            bookView.animate().cancel();
            // The slide only starts when the page is moved; for example, a page at -300 slides to
            // 0 over 200 ms.
            if (bookView.getTranslationY() != 0) {
                bookView.animate().translationY(0).setDuration(SLIDE_DURATION).start();
            }
            // Enabled at once rather than when the slide ends, so touches are taken while the page
            // slides back.
            bookView.setEnabled(true);
        } else if (newState == STATE_LOCKED) {
            // Cancelling stops the slide wherever the animation had got to; the page stays there.
            bookView.animate().cancel();
            bookView.setEnabled(false);
        }
    }

    /** Draws the current page again, with the book's bookmarks, unless the screen is closing. */
    public void refresh() {
        if (core == null || bookView == null || (activity != null && activity.isFinishing())) {
            return;
        }
        if (highLighter != null) {
            if (book != null) {
                highLighter.setBookMarks(book.getBookMarks());
            }
            highLighter.clearPicture();
        }
        // The core lays the page out again first; requestRender then draws the result.
        core.onRefreshPage(false);
        bookView.requestRender();
    }
}
