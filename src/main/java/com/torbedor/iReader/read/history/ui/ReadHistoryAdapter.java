/*
 * Feeds a RecyclerView of read-history rows and tracks which rows the user has selected.
 * bindHolder copies the adapter's shared selection mode, search keyword and selection membership
 * into each ReadHistoryHolder, and the holder passes the item on to its ReadHistoryLayout. Clicks
 * on a row or its action button come back through the holder. The holder edits selectedBooks
 * directly and forwards events to the ItemActionListener and SelectionListener. setBooks,
 * setSelectionMode, selectPositions, selectAll and setSearchKeyword only change fields, so the
 * views reflect them once the RecyclerView rebinds.
 */
package com.torbedor.iReader.read.history.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.plugin.PluginRely;

import model.readhistory.ReadHistoryItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReadHistoryAdapter extends RecyclerView.Adapter {
    private List<ReadHistoryItem> books;
    /**
     * Keeps insertion order and holds no duplicates, with membership decided by ReadHistoryItem's
     * equals/hashCode. The same set object is handed out by getSelectedBooks and edited by every
     * holder.
     */
    private Set<ReadHistoryItem> selectedBooks = new LinkedHashSet<>();
    private SelectionListener selectionListener;
    private boolean selectionMode;
    private String searchKeyword;
    private ItemActionListener itemListener;

    public interface SelectionListener {
        void onSelectionChanged(ReadHistoryItem readHistoryItem, boolean checked);
    }

    public interface ItemActionListener {
        void onBookClick(ReadHistoryItem readHistoryItem);

        boolean onBookDownload(ReadHistoryItem readHistoryItem);

        boolean onBookLongClick(ReadHistoryItem readHistoryItem, int position);

        void onBookOpen(ReadHistoryItem readHistoryItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so all rows use one kind of holder, and
        // createHolder ignores viewType.
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ReadHistoryHolder) holder, position);
    }

    public ReadHistoryHolder createHolder(ViewGroup parent, int viewType) {
        return new ReadHistoryHolder(new ReadHistoryLayout(parent.getContext()));
    }

    /**
     * Expects books to be non-null and position to be in range. The checked state comes from
     * selectedBooks rather than from the holder, so a recycled holder shows the right box for its
     * new item.
     */
    public void bindHolder(ReadHistoryHolder holder, int position) {
        holder.setSelectionMode(this.selectionMode);
        ReadHistoryItem item = this.books.get(position);
        holder.bind(item, this.selectedBooks.contains(item), this.searchKeyword);
    }

    @Override
    public int getItemCount() {
        // Before setBooks is called, a null list shows as an empty list instead of failing.
        if (this.books == null) {
            return 0;
        }
        return this.books.size();
    }

    public void setBooks(List<ReadHistoryItem> books) {
        this.books = books;
    }

    public List<ReadHistoryItem> getBooks() {
        return this.books;
    }

    public Set<ReadHistoryItem> getSelectedBooks() {
        return this.selectedBooks;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setItemListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Entering or leaving selection mode always discards the current selection, whichever value is
     * passed.
     */
    public void setSelectionMode(boolean isChecked) {
        this.selectionMode = isChecked;
        this.selectedBooks.clear();
    }

    /**
     * Replaces the selection with the books at the given indexes, and each index must be valid in
     * books; for example, {0, 2} selects the first and third books. Null or empty input leaves
     * nothing selected.
     */
    public void selectPositions(int[] selectedPositions) {
        this.selectedBooks.clear();
        if (selectedPositions != null && selectedPositions.length != 0) {
            for (int position : selectedPositions) {
                this.selectedBooks.add(this.books.get(position));
            }
        }
    }

    public void selectAll() {
        // Adds to the current selection instead of replacing it; items already selected stay once
        // because this is a set.
        this.selectedBooks.addAll(this.books);
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    public class ReadHistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ReadHistoryItem book;
        private ReadHistoryLayout layout;
        private boolean selectionMode;

        public ReadHistoryHolder(ReadHistoryLayout view) {
            super(view);
            this.layout = view;
            this.layout.setOnClickListener(this);
            this.layout.setActionClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row click always reaches onBookClick first, even in selection mode. In selection
            // mode the box is then toggled here, because the box itself is not clickable, and the
            // set follows the box's new state.
            if (v == this.layout) {
                if (ReadHistoryAdapter.this.itemListener != null) {
                    ReadHistoryAdapter.this.itemListener.onBookClick(this.book);
                }
                if (this.selectionMode) {
                    this.layout.selectBox.toggle();
                    if (this.layout.selectBox.isChecked()) {
                        ReadHistoryAdapter.this.selectedBooks.add(this.book);
                    } else {
                        ReadHistoryAdapter.this.selectedBooks.remove(this.book);
                    }
                    if (ReadHistoryAdapter.this.selectionListener != null) {
                        ReadHistoryAdapter.this.selectionListener.onSelectionChanged(this.book, this.layout.selectBox.isChecked());
                    }
                }
            } else if (v == this.layout.actionButton) {
                // The layout forwards the action button's own view, which is why v matches
                // actionButton. bookId must parse as an int, or parseInt throws.
                if (PluginRely.isExistInBookshelf(Integer.parseInt(this.book.bookId))) {
                    if (ReadHistoryAdapter.this.itemListener != null) {
                        ReadHistoryAdapter.this.itemListener.onBookOpen(this.book);
                    }
                } else if (ReadHistoryAdapter.this.itemListener != null) {
                    // A true result marks the item as downloading, and setData reads selected so
                    // the downloading label survives a rebind. On false, special-type items switch
                    // to the open label instead.
                    if (ReadHistoryAdapter.this.itemListener.onBookDownload(this.book)) {
                        this.book.selected = true;
                        this.layout.actionButton.setText(R.string.download_text_downloading);
                    } else if (this.book.isSpecialType()) {
                        this.layout.actionButton.setText(R.string.open);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (ReadHistoryAdapter.this.itemListener != null) {
                // getAdapterPosition can return NO_POSITION (-1) while layout updates are pending.
                return ReadHistoryAdapter.this.itemListener.onBookLongClick(this.book, getAdapterPosition());
            }
            return false;
        }

        /**
         * The layout mode is switched only on an actual change, but the long-click listener is
         * reset every time, so long presses are off in selection mode.
         */
        public void setSelectionMode(boolean isChecked) {
            if (this.selectionMode != isChecked) {
                this.selectionMode = isChecked;
                this.layout.setMode(this.selectionMode);
            }
            this.layout.setOnLongClickListener(this.selectionMode ? null : this);
        }

        public void bind(ReadHistoryItem item, boolean checked, String keyword) {
            this.book = item;
            this.layout.setData(item, checked, keyword);
        }
    }
}
