/*
 * Adds a second selection callback to ShelfBookListView. Whenever the list redraws a book whose
 * selection state changed, the inherited select listener is told first and then this check
 * listener.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Book list adapter of a folder page that also reports selection changes as check changes.
 */
public class FolderBookAdapter extends ShelfBookListView {

    /** Told when the book at position is shown checked or unchecked after a change. */
    public interface OnCheckChangedListener {
        void onCheckChanged(int position, boolean checked);
    }

    private OnCheckChangedListener checkListener;

    public FolderBookAdapter(Context context, CopyOnWriteArrayList<BookItem2> books) {
        super(context, books);
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        checkListener = listener;
    }

    @Override
    protected void onSelectionShown(int position, boolean selected) {
        // Calling super first keeps the inherited OnSelectListener informed as well.
        super.onSelectionShown(position, selected);
        if (checkListener != null) {
            checkListener.onCheckChanged(position, selected);
        }
    }
}
