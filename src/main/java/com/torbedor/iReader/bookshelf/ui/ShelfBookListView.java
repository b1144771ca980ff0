/*
 * Draws a folder page's books from a CopyOnWriteArrayList and tracks how each book's selection is
 * shown. getView binds the cell, takes its look from ShelfAdapter.bindStatus, and compares the
 * result with the state last drawn for that book id. A difference calls onSelectionShown, which
 * subclasses extend. Selection events therefore follow redraws, not the selection itself, and need
 * notifyDataSetChanged to fire. setDragPosition, from DragAdapter, hides one cell during a drag.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dj.DragAdapter;

/**
 * Adapter of the book list of one folder page: one {@link BookImageFolderView} per book. The cell
 * of the book being dragged is left empty. When a book is shown with another selection state than
 * before, the select listener is told.
 */
public class ShelfBookListView extends BaseAdapter implements DragAdapter {

    /** Told when a book of the list is shown selected or unselected after a change. */
    public interface OnSelectListener {
        void onSelectChanged(int index, boolean selected);
    }

    protected final Context context;
    private CopyOnWriteArrayList<BookItem2> books = new CopyOnWriteArrayList<>();
    /**
     * -100 matches no position, so no cell is hidden until a drag sets one.
     */
    private int dragPosition = -100;
    private OnSelectListener selectListener;
    /**
     * The selection state last drawn for each book id. It is kept across setBooks, so a book that
     * returns to the list keeps its history.
     */
    private final Map<Long, Boolean> shownSelection = new HashMap<>();

    public ShelfBookListView(Context context, CopyOnWriteArrayList<BookItem2> books) {
        this.context = context;
        if (books != null) {
            this.books = books;
        }
    }

    /** Replaces the books (null empties the list). */
    public void setBooks(CopyOnWriteArrayList<BookItem2> books) {
        this.books = books == null ? new CopyOnWriteArrayList<BookItem2>() : books;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    /** True when the list has books and every one of them is selected. */
    public boolean isAllSelected() {
        if (books.isEmpty()) {
            return false;
        }
        Map<Long, BookItem2> selected = ShelfSelection.getInstance().getSelectedMap();
        if (selected == null) {
            return false;
        }
        for (BookItem2 book : books) {
            // Null entries are skipped and do not stop the list from counting as fully selected.
            if (book != null && !selected.containsKey(book.id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDragPosition(int position) {
        dragPosition = position;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public BookItem2 getItem(int position) {
        return position >= 0 && position < books.size() ? books.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageFolderView view = convertView instanceof BookImageFolderView
                ? (BookImageFolderView) convertView : new BookImageFolderView(context);
        BookItem2 book = getItem(position);
        view.setBook(book, position);
        ShelfAdapter.bindStatus(view);
        // INVISIBLE keeps the cell's space, so the grid does not shift while the book is dragged.
        view.setVisibility(position == dragPosition ? View.INVISIBLE : View.VISIBLE);
        if (book != null) {
            boolean selected = view.getImageStatus() == BookImageView.ImageStatus.Selected;
            Boolean before = shownSelection.put(book.id, selected);
            // The first time a book is drawn, only its state is recorded. Example: book 7 is drawn
            // unselected, then selected and redrawn; before is false and now is true, so
            // onSelectionShown(position, true) runs once. A further redraw that is still selected
            // sends nothing.
            if (before != null && before != selected) {
                onSelectionShown(position, selected);
            }
        }
        return view;
    }

    /** A book at position is now shown with the selection state selected. */
    protected void onSelectionShown(int position, boolean selected) {
        if (selectListener != null) {
            selectListener.onSelectChanged(position, selected);
        }
    }
}
