package com.torbedor.iReader.ui.view.widget;

/**
 * A scrolling view inside a book-store channel page whose scrolling drives the store header
 * (search bar and channel strip), which collapses and expands with it.
 */
public interface ILibraryTabLinkageItem {

    /** How far the content is scrolled down, in pixels. */
    int getCustomScrollY();

    /** Sets the one listener told about scrolling; null removes it. */
    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
