/*
 * Keeps an in-memory copy of the shelf. refreshData reads shelfitem joined with booklist in one
 * pass, builds the grid entries and a map from folder name to its books, and records a signature
 * of both tables so isDataChanged can cheaply tell whether a reload is needed. loadFolderBooks
 * rereads one folder, and sortBooks rewrites the shelf orders before reloading. The class is a
 * singleton; the data methods synchronize on it, and release empties everything. canShow decides,
 * for the dialog queue, whether the shelf screen may show a dialog now.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.softUpdate.SoftUpdateDialog;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ShelfSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dk.DialogPresenter;

/**
 * The shelf's data in memory: the entries of the shelf grid in shelf order (loose books and
 * folders) and the books of every folder, loaded from {@link DBAdapter}.
 */
public class BookShelfManager {

    /** SP flag: the cloud-sync guide is still to be shown on the shelf. */
    public static final String KEY_CLOUD_SYNC_GUIDE = "KEY_CLOUD_SYNC_GUIDE";

    /** A row of the shelfitem table. */
    public static class ShelfItem {
        /** 1 book, 2 folder. */
        public int itemType;
        /** The folder's name (for a book: "书架"). */
        public String folderName;
        /** Book row id; 0 for a folder. */
        public long id;
        public int order;
    }

    /** One cell of the shelf grid: a shelf item and, for a book, the book. */
    public static class ShelfEntry {
        public ShelfItem shelfItem;
        public BookItem2 bookItem;
    }

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final BookShelfManager INSTANCE = new BookShelfManager();

    /**
     * Never edited in place, only replaced whole, and volatile, so unsynchronized readers such as
     * getEntry see either the old list or the complete new one.
     */
    private volatile List<ShelfEntry> entries = new ArrayList<>();
    /**
     * Keyed by folder name and touched only inside synchronized methods, so this object's lock
     * guards it.
     */
    private final Map<String, CopyOnWriteArrayList<BookItem2>> folderBooks = new HashMap<>();
    /**
     * The signature taken at the last refreshData; null means nothing is loaded, which
     * isDataChanged treats as changed.
     */
    private String loadedSignature;

    private BookShelfManager() {
    }

    public static BookShelfManager getInstance() {
        return INSTANCE;
    }

    public static boolean isFolderEntry(ShelfEntry entry) {
        return entry != null && entry.shelfItem != null && entry.shelfItem.itemType == DBAdapter.SHELF_TYPE_FOLDER;
    }

    /** Reloads the shelf entries and all folders from the database. */
    public synchronized void refreshData() {
        // Built in locals and swapped in only at the end, so a failing query leaves the data
        // loaded before untouched.
        List<ShelfEntry> list = new ArrayList<>();
        Map<String, CopyOnWriteArrayList<BookItem2>> folders = new HashMap<>();
        Cursor c = null;
        try {
            // Folder rows (type 2) are left out of the join, so their booklist columns come back
            // null; rows arrive in shelf order and then in-folder order, which is also the order
            // of each folder's list.
            c = DBAdapter.getInstance().execRawQuery("select s.shelfItemId, s.shelfItemType, s.shelfItemClass,"
                    + " s.shelfItemOrder, b.* from shelfitem s left join booklist b on s.shelfItemId = b.id"
                    + " and s.shelfItemType != 2 order by s.shelfItemOrder, s.shelfItemOrderInFolder");
            while (c.moveToNext()) {
                // Indices 1 to 3 are the shelfitem columns named first in the select: type, folder
                // name and order.
                int type = c.getInt(1);
                String className = c.getString(2);
                if (type == DBAdapter.SHELF_TYPE_FOLDER) {
                    ShelfEntry e = new ShelfEntry();
                    e.shelfItem = new ShelfItem();
                    e.shelfItem.itemType = type;
                    e.shelfItem.folderName = className;
                    e.shelfItem.order = c.getInt(3);
                    list.add(e);
                    // Either the folder row or one of its books may be read first; whichever comes
                    // first creates the list and the other reuses it, so no book is lost.
                    if (!folders.containsKey(className)) {
                        folders.put(className, new CopyOnWriteArrayList<BookItem2>());
                    }
                } else if (!c.isNull(c.getColumnIndex("id"))) {
                    BookItem2 book = toItem(c);
                    if (type == DBAdapter.SHELF_TYPE_BOOK) {
                        ShelfEntry e = new ShelfEntry();
                        e.shelfItem = new ShelfItem();
                        e.shelfItem.itemType = type;
                        e.shelfItem.folderName = className;
                        e.shelfItem.id = book.id;
                        e.shelfItem.order = c.getInt(3);
                        e.bookItem = book;
                        list.add(e);
                    } else {
                        CopyOnWriteArrayList<BookItem2> books = folders.get(className);
                        if (books == null) {
                            books = new CopyOnWriteArrayList<>();
                            folders.put(className, books);
                        }
                        books.add(book);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // entries changes with a single reference write, and the folder map is cleared and
        // refilled under this lock.
        entries = list;
        folderBooks.clear();
        folderBooks.putAll(folders);
        loadedSignature = signature();
    }

    /** True when the database changed since the last {@link #refreshData()}. */
    public synchronized boolean isDataChanged() {
        return loadedSignature == null || !loadedSignature.equals(signature());
    }

    /**
     * Fingerprints both tables in one query: shelfitem's row count, every id@order pair, sums of
     * in-folder order and type, the folder names, and booklist's row count with sums of
     * readlasttime and downstatus. Only these aggregates are compared, so a change that leaves all
     * of them equal does not count as a change. With an empty shelfitem table the aggregate still
     * returns one row, so a string is still built.
     */
    private String signature() {
        Cursor c = null;
        try {
            c = DBAdapter.getInstance().execRawQuery("select count(*), group_concat(shelfItemId || '@' || shelfItemOrder),"
                    + " total(shelfItemOrderInFolder), total(shelfItemType), group_concat(shelfItemClass),"
                    + " (select count(*) || ':' || total(readlasttime) || ':' || total(downstatus) from booklist)"
                    + " from shelfitem");
            if (!c.moveToFirst()) {
                return "";
            }
            return c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3)
                    + "|" + c.getString(4) + "|" + c.getString(5);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads columns by name, so it works on any cursor that carries booklist's columns, from
     * refreshData's join or the plain selects below; onlineId, kind, sourceType, relationType and
     * bindId keep their defaults.
     */
    static BookItem2 toItem(Cursor c) {
        BookItem2 item = new BookItem2();
        item.id = c.getLong(c.getColumnIndex("id"));
        item.bookId = c.getInt(c.getColumnIndex("bookid"));
        item.bookName = c.getString(c.getColumnIndex("name"));
        item.filePath = c.getString(c.getColumnIndex("path"));
        item.coverPath = c.getString(c.getColumnIndex("coverpath"));
        item.type = c.getInt(c.getColumnIndex("type"));
        item.source = c.getInt(c.getColumnIndex("booksrc"));
        item.resourceType = c.getInt(c.getColumnIndex("resourcetype"));
        item.readPosition = c.getString(c.getColumnIndex("readposition"));
        item.className = c.getString(c.getColumnIndex("class"));
        item.downloadInfo.status = c.getInt(c.getColumnIndex("downstatus"));
        item.downloadInfo.progress = c.getInt(c.getColumnIndex("downprogress"));
        return item;
    }

    /** Entries of the shelf grid (loaded by {@link #refreshData()}). */
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Reads the volatile list into a local once, so the bounds check and the get use the same list
     * even if refreshData swaps it meanwhile; an index out of range gives null.
     */
    public ShelfEntry getEntry(int index) {
        List<ShelfEntry> list = entries;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Same as {@link #getEntryCount()}: a folder counts as one shelf item. */
    public int getShelfItemCount() {
        return getEntryCount();
    }

    /** Number of books, loose or in folders. */
    public synchronized int getTotalCount() {
        // Loose books are counted from entries and folder books from the map, so each book counts
        // once; e.g. 3 loose books and folders of 2 and 4 give 9.
        int count = 0;
        for (ShelfEntry e : entries) {
            if (!isFolderEntry(e)) {
                count++;
            }
        }
        for (CopyOnWriteArrayList<BookItem2> books : folderBooks.values()) {
            count += books.size();
        }
        return count;
    }

    /** Number of books on the shelf, loose or in folders. */
    public int getCount() {
        return getTotalCount();
    }

    /** The folder's books as last loaded; null for an unknown folder. */
    public synchronized CopyOnWriteArrayList<BookItem2> getFolderBooks(String className) {
        return folderBooks.get(className);
    }

    /** Same as {@link #getFolderBooks(String)}. */
    public CopyOnWriteArrayList<BookItem2> getFolderItems(String className) {
        return getFolderBooks(className);
    }

    /** Reads the folder's books from the database again, in folder order. */
    public synchronized CopyOnWriteArrayList<BookItem2> loadFolderBooks(String className) {
        CopyOnWriteArrayList<BookItem2> books = new CopyOnWriteArrayList<>();
        Cursor c = null;
        try {
            // Only type-3 rows of this folder are read, and the inner join drops rows whose book
            // is gone.
            c = DBAdapter.getInstance().queryShelfFolderBooks("select b.* from shelfitem s join booklist b"
                    + " on s.shelfItemId = b.id where s.shelfItemType = 3 and s.shelfItemClass = ?"
                    + " order by s.shelfItemOrderInFolder", new String[]{className});
            while (c.moveToNext()) {
                books.add(toItem(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Replaces only this folder's entry in the map; entries and the signature stay as they
        // are, so isDataChanged still compares against the last full refresh.
        folderBooks.put(className, books);
        return books;
    }

    /**
     * After a book changed (e.g. a download finished): with the shelf sorted by last read time,
     * renumbers the shelf items so the most recently read come first (a folder counts with its
     * latest book); then reloads the shelf.
     */
    public void sortBooks() {
        if (BookSHUtil.isTimeSort()) {
            Cursor c = null;
            DBAdapter db = DBAdapter.getInstance();
            try {
                // Ranks loose books (type 1) and folders (type 2) together, newest first: a book
                // by its own readlasttime, a folder by the latest readlasttime among the books
                // whose class equals its name.
                c = db.execRawQuery("select shelfItemId, shelfItemType, shelfItemClass, case when shelfItemType = 1"
                        + " then b.readlasttime else (select max(readlasttime) from booklist where class = shelfItemClass)"
                        + " end as time from (select * from shelfitem where shelfItemType in (1, 2)) a"
                        + " left join booklist b on shelfItemId = b.id order by time desc");
                // Orders are given in rank order starting at 1000000, so the newest item gets the
                // smallest; e.g. items read at 30, 20 and 10 get 1000000, 1000001 and 1000002.
                int order = 1000000;
                while (c.moveToNext()) {
                    if (c.getInt(1) == DBAdapter.SHELF_TYPE_BOOK) {
                        db.updateShelfOrderById(c.getInt(0), order);
                    } else {
                        db.updateShelfOrderByClass(c.getString(2), order);
                    }
                    order++;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        refreshData();
    }

    /** Selects (or unselects) every book of the shelf entry at {@code position}. */
    public void updateSelection(int position, boolean checked) {
        ShelfEntry entry = getEntry(position);
        if (entry == null) {
            return;
        }
        // Gathers the books first, so a folder entry selects or unselects every book it held at
        // the last load, and a folder missing from the map selects nothing.
        List<BookItem2> books = new ArrayList<>();
        if (isFolderEntry(entry)) {
            CopyOnWriteArrayList<BookItem2> folder = getFolderBooks(entry.shelfItem.folderName);
            if (folder != null) {
                books.addAll(folder);
            }
        } else if (entry.bookItem != null) {
            books.add(entry.bookItem);
        }
        for (BookItem2 book : books) {
            if (checked) {
                ShelfSelection.getInstance().select(book);
            } else {
                ShelfSelection.getInstance().unselect(book);
            }
        }
    }

    /** The cloud-sync guide starts; it is shown only once, so its flag is cleared. */
    public void startSyncGuide() {
        SPHelper.getInstance().setBoolean(KEY_CLOUD_SYNC_GUIDE, false);
    }

    /** The shelf is left before the guide started; the flag stays for the next visit. */
    public void stopSyncGuide() {
    }

    /** Forgets the loaded data (the shelf screen is gone). */
    public synchronized void release() {
        // Swaps in a new empty list, as refreshData does, and the null signature makes
        // isDataChanged true until the next load.
        entries = new ArrayList<>();
        folderBooks.clear();
        loadedSignature = null;
    }


    /** The shelf book of booklist row {@code id}, read from the database; null when there is none. */
    public BookItem2 queryBook(long id) {
        Cursor c = null;
        try {
            // The id is passed as a bound selection argument to a plain select on the book table.
            c = DBAdapter.getInstance().queryShelfFolderBooks("select * from " + DBAdapter.TABLE_BOOK + " where id = ?",
                    new String[]{String.valueOf(id)});
            return c != null && c.moveToFirst() ? toItem(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Whether a dialog of the dialog queue may show now: the shelf must be the current screen, no
     * other queued dialog on it, and an update offer that is not forced waits while the screen on
     * top of the shelf asks for forced updates only (showUpdateOnlyForce).
     */
    public boolean canShow(DialogPresenter dialog) {
        Activity activity = APP.getCurrActivity();
        // APP's current activity must be the shelf screen and not finishing; while any other
        // screen is current, every queued dialog waits.
        if (!(activity instanceof ActivityBookShelf) || activity.isFinishing()) {
            return false;
        }
        DialogPresenter<?> shown = DialogPresenter.getCurrent();
        if (shown != null && shown != dialog) {
            return false;
        }
        // A dialog that is not an update dialog passes; an update dialog passes when the update is
        // forced, and otherwise only when the shelf is not limited to forced updates.
        return !(dialog instanceof SoftUpdateDialog) || SoftUpdateHelper.isForceUpdate()
                || !((ActivityBookShelf) activity).showUpdateOnlyForce();
    }
}
