/*
 * Reads every shelf entry straight from the BookShelfManager singleton on each call, so it holds
 * no copy and only needs notifyDataSetChanged after the manager changes. getView fills a recycled
 * or new BookImageView as a folder or a book, then bindStatus applies the selection look from
 * ShelfSelection. ShelfBookListView uses bindStatus for its cells too.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;

import java.util.List;
import java.util.Map;

/**
 * Adapter of the shelf grid: one {@link BookImageView} per shelf entry of {@link BookShelfManager}
 * (a book or a folder), marked as selected or not while the shelf is in an edit mode.
 */
public class ShelfAdapter extends BaseAdapter {

    private final Context context;

    public ShelfAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return BookShelfManager.getInstance().getEntryCount();
    }

    @Override
    public Object getItem(int position) {
        return BookShelfManager.getInstance().getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageView view = convertView instanceof BookImageView
                ? (BookImageView) convertView : new BookImageView(context);
        BookShelfManager manager = BookShelfManager.getInstance();
        BookShelfManager.ShelfEntry entry = manager.getEntry(position);
        // A null entry is drawn as an empty book cell rather than skipped, so positions stay
        // aligned with getCount.
        if (entry != null && BookShelfManager.isFolderEntry(entry)) {
            String name = entry.shelfItem.folderName;
            view.setFolder(name, manager.getFolderBooks(name), position);
        } else {
            view.setBook(entry == null ? null : entry.bookItem, position);
        }
        bindStatus(view);
        return view;
    }

    /**
     * Gives the cell its look for the current shelf mode: plain in Normal mode, otherwise Selected
     * when its book (for a folder: any of its books) is selected, else Edit.
     */
    static void bindStatus(BookImageView view) {
        Enum<?> mode = ShelfSelection.getInstance().getMode();
        // An unset mode counts as Normal, so after ShelfSelection.clear every cell draws plain.
        if (mode == null || mode == BookShelfFragment.ShelfMode.Normal) {
            view.setFolderSelectedBookCounts(0);
            view.setmImageStatus(BookImageView.ImageStatus.Normal);
            return;
        }
        Map<Long, BookItem2> selected = ShelfSelection.getInstance().getSelectedMap();
        int count = 0;
        List<BookItem2> books = view.bookItems;
        // Counts how many of the cell's books are in the selected map, matched by book id.
        for (BookItem2 book : books) {
            if (book != null && selected != null && selected.containsKey(book.id)) {
                count++;
            }
        }
        view.setFolderSelectedBookCounts(count);
        // Example: a folder with 5 books, 2 of them selected, gets count 2 and shows Selected. A
        // book cell is Selected only when exactly one of its books is selected.
        boolean isSelected = view.isFolder ? count > 0 : count == 1;
        view.setmImageStatus(isSelected ? BookImageView.ImageStatus.Selected : BookImageView.ImageStatus.Edit);
    }
}
