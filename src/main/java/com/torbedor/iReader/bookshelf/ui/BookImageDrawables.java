/*
 * Holds the three drawables a cell hands to the open-book animation: cover, background and frame.
 * They are fixed at construction and returned as given, with no copying or null checks.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.drawable.Drawable;

/**
 * What a shelf cell draws for its book: the cover, the background behind it and the frame over
 * it. The open-book animation starts from these.
 */
public class BookImageDrawables {
    private final Drawable cover;
    private final Drawable background;
    private final Drawable frame;

    public BookImageDrawables(Drawable cover, Drawable background, Drawable frame) {
        this.cover = cover;
        this.background = background;
        this.frame = frame;
    }

    public Drawable getCover() {
        return cover;
    }

    public Drawable getBackground() {
        return background;
    }

    public Drawable getFrame() {
        return frame;
    }
}
