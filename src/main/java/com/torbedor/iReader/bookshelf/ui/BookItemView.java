/*
 * Holds per-cover state for a BookImageView: the rectangle where the owner last drew that cover,
 * and the updated flag the owner reads when drawing its dot.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Rect;

/**
 * The slot where one book is drawn inside a {@link BookImageView} (the whole cover for a book, one
 * of the four small covers for a folder). It carries the "updated" mark of that book.
 */
public class BookItemView {
    final Rect bounds = new Rect();
    private final BookImageView owner;
    private boolean updated;

    BookItemView(BookImageView owner) {
        this.owner = owner;
    }

    /** Marks the book as having new chapters (a dot on its cover) and redraws the cell. */
    public void setUpdated(boolean updated) {
        this.updated = updated;
        // postInvalidate may be called from any thread, unlike invalidate.
        owner.postInvalidate();
    }

    boolean isUpdated() {
        return updated;
    }
}
