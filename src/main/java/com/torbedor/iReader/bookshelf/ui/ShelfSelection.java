/*
 * Holds one process-wide selection of shelf books plus the current shelf mode, read by the shelf
 * screens' adapters and dialogs. Books are keyed by row id in a ConcurrentHashMap, with a list
 * keeping the order in which they were first selected. select, removeItem and clearSelection keep
 * both in step and tell every SelectionListener the new count. Listener calls run on the main
 * thread, because a change made on another thread is reposted there. The mode is stored as a bare
 * Enum, so this class works with any mode type.
 */
package com.torbedor.iReader.bookshelf.ui;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.item.BookItem2;

/**
 * State shared by the bookshelf screens: the shelf's mode (normal or one of the edit modes, the
 * values of BookShelfFragment.ShelfMode).
 */
public class ShelfSelection {

    /**
     * Created eagerly with the class, so getInstance always returns the same object without
     * locking.
     */
    private static final ShelfSelection INSTANCE = new ShelfSelection();

    private Enum<?> mode;

    private ShelfSelection() {
    }

    public static ShelfSelection getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the shelf state: no book stays selected, and the mode is unset until
     * {@link #setMode} is called.
     */
    public void clear() {
        // Clearing the selection first notifies listeners while the old mode is still set.
        clearSelection();
        mode = null;
    }

    public void setMode(Enum<?> mode) {
        this.mode = mode;
    }

    public Enum<?> getMode() {
        return mode;
    }

    /** Told whenever the number of selected books changes. */
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    /** A listener for the selected-book count. */
    public interface SelectListener {
        void onSelectChanged(int count);
    }

    /** A listener for the selected-book count. */
    public interface OnSelectChangeListener {
        void onSelectChanged(int count);
    }

    /** Set when the shelf must redraw its selection marks on the next resume. */
    public boolean needsRefresh;

    /** The selected books by book row id; kept in selection order. */
    private final ConcurrentHashMap<Long, BookItem2> selected = new ConcurrentHashMap<>();
    /**
     * Ids in first-selection order. An id is added only when the map had no entry for it, so it
     * never appears twice.
     */
    private final List<Long> selectionOrder = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so notifyChanged can iterate while listeners add or remove themselves.
     */
    private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();
    private BookItem2 currentBook;

    public void addListener(SelectionListener listener) {
        // Duplicates are ignored, so a listener is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    private void notifyChanged() {
        // The shelf moves books into a folder on a worker thread; the listeners update views.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Re-entered on the main thread. The count is read then, not when the change
                    // happened, so several quick changes may all report the same final count.
                    notifyChanged();
                }
            });
            return;
        }
        int count = selected.size();
        for (SelectionListener listener : listeners) {
            listener.onSelectionChanged(count);
        }
    }

    public void select(BookItem2 book) {
        if (book == null) {
            return;
        }
        // Selecting an already selected book replaces its stored copy and makes it current but
        // keeps its place in the order. Listeners are still told.
        if (selected.put(book.id, book) == null) {
            selectionOrder.add(book.id);
        }
        currentBook = book;
        notifyChanged();
    }

    public void unselect(BookItem2 book) {
        if (book != null) {
            removeItem(book.id);
        }
    }

    public void removeItem(Long id) {
        // Nothing happens, not even a notification, when the id was not selected.
        if (id != null && selected.remove(id) != null) {
            selectionOrder.remove(id);
            if (currentBook != null && currentBook.id == id) {
                currentBook = null;
            }
            notifyChanged();
        }
    }

    /** Replaces the stored copy of an already selected book (e.g. after it moved to a folder). */
    public void updateItem(BookItem2 book) {
        if (book != null && selected.containsKey(book.id)) {
            // Sends no notification and leaves the order unchanged, since the count stays the
            // same.
            selected.put(book.id, book);
        }
    }

    /** Unselects every book; the mode is kept. */
    public void clearSelection() {
        selected.clear();
        selectionOrder.clear();
        currentBook = null;
        // Listeners are told even when nothing was selected.
        notifyChanged();
    }

    public ConcurrentHashMap<Long, BookItem2> getSelectedMap() {
        // The live map is returned, so readers see later selection changes at once.
        return selected;
    }

    /** The selected books in the order they were selected. */
    public ArrayList<BookItem2> getSelectedBooks() {
        ArrayList<BookItem2> list = new ArrayList<>();
        for (Long id : selectionOrder) {
            // Ids whose book is no longer in the map are skipped.
            BookItem2 book = selected.get(id);
            if (book != null) {
                list.add(book);
            }
        }
        return list;
    }

    /** Row id of the first selected book; null when nothing is selected. */
    public Long getFirstSelectedId() {
        Iterator<Long> it = selectionOrder.iterator();
        return it.hasNext() ? it.next() : null;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** True when every book of the shelf (folders included) is selected. */
    public boolean isAllSelected() {
        int total = BookShelfManager.getInstance().getTotalCount();
        // Example: 12 books on the shelf with 12 selected gives true. An empty shelf, with a total
        // of 0, is never all selected.
        return total > 0 && selected.size() >= total;
    }

    /** The book selected last; null when it was unselected. */
    public BookItem2 getCurrentBook() {
        return currentBook;
    }

    /** True when an audio book (type 26) is among the selected books. */
    public boolean hasPlayingAudio() {
        return hasType(26);
    }

    /** True when a voice (read-aloud) book (type 27) is among the selected books. */
    public boolean hasPlayingVoice() {
        return hasType(27);
    }

    private boolean hasType(int type) {
        for (BookItem2 book : selected.values()) {
            if (book.type == type) {
                return true;
            }
        }
        return false;
    }
}
