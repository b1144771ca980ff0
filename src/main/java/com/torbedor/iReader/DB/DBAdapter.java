/*
 * Single shared gateway to the bookshelf SQLite file and its bookmark table, plus a lookup layer
 * over highlights that BookNotes keeps per book file. Nearly every public method is synchronized
 * on the instance and gets the database from SQLiteOpenHelper on demand, so callers never have to
 * open it first. Books and their shelf placement live in two tables linked by shelfItemId =
 * booklist.id. Adding or deleting a book touches both tables, while moving a book updates its
 * shelfitem row and its booklist class through separate calls. The highlight methods walk every
 * stored book path and load that file's highlights, so their cost grows with the size of the
 * shelf.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItemState;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookNotes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The bookshelf database. Table {@code booklist} holds one row per book; table {@code shelfitem}
 * places the books and folders on the shelf: shelfItemType 1 is a book lying on the shelf, 2 a
 * folder (shelfItemClass is its name), 3 a book inside a folder, 4 a book being dragged into a
 * folder. Shelf order is shelfItemOrder, the order inside a folder shelfItemOrderInFolder.
 * A book's {@code class} column names its folder; the shelf itself is {@link #CLASS_SHELF}.
 */
public class DBAdapter {

    /** Pseudo-class of books lying on the shelf ("书架"). */
    public static final String CLASS_SHELF = "\u4e66\u67b6";
    private static final String CLASS_ALL_CLASSES = "\u5168\u90e8\u5206\u7c7b";
    private static final String CLASS_ALL_BOOKS = "\u5168\u90e8\u56fe\u4e66";

    /**
     * These are values of shelfItemType. Type 4, a book being dragged into a folder, has no
     * constant here and is written through updateShelftype.
     */
    public static final int SHELF_TYPE_BOOK = 1;
    public static final int SHELF_TYPE_FOLDER = 2;
    public static final int SHELF_TYPE_IN_FOLDER = 3;

    private static final String DB_NAME = "bookshelf.db";
    /**
     * Raising this runs onUpgrade, which drops booklist and shelfitem and so empties the shelf.
     * The bookmark table is not dropped.
     */
    private static final int DB_VERSION = 2;
    public static final String TABLE_BOOK = "booklist";
    public static final String TABLE_SHELF = "shelfitem";
    /** A book's bookmarks, by the book file's path. */
    public static final String TABLE_BOOKMARK = "bookmark";

    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built adapter to
     * other threads.
     */
    private static volatile DBAdapter instance;

    private final SQLiteOpenHelper helper;

    /** The application context this instance works in; a new one is made for another. */
    private final Context context;

    private DBAdapter(Context context) {
        this.context = context;
        // The helper opens the file on the first getWritableDatabase call. onCreate runs once for
        // a new file, and onOpen runs on every open.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // New books default to the shelf class. path is UNIQUE, so inserting a second row
                // for the same file fails and insert returns -1.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOK + " ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT UNIQUE, "
                        + "coverpath TEXT, author TEXT, type INTEGER DEFAULT 0, bookid INTEGER DEFAULT 0, "
                        + "booksrc INTEGER DEFAULT 0, resourcetype INTEGER DEFAULT 0, "
                        + "class TEXT DEFAULT '" + CLASS_SHELF + "', readlasttime INTEGER DEFAULT 0, "
                        + "readposition TEXT, downstatus INTEGER DEFAULT 0, downprogress INTEGER DEFAULT 0, "
                        + "downtotalsize INTEGER DEFAULT 0, ext_txt3 TEXT)");
                // shelfItemId holds the booklist id for book rows and 0 for folder rows.
                // item_ext_txt1 holds a folder's pinyin.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHELF + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, shelfItemId INTEGER DEFAULT 0, "
                        + "shelfItemType INTEGER, shelfItemClass TEXT, shelfItemOrder INTEGER DEFAULT 0, "
                        + "shelfItemOrderInFolder INTEGER DEFAULT 0, item_ext_txt1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version 1 only had a list of paths; start over with the full schema.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHELF);
                onCreate(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                // the bookmark table came after version 2; made here so that no upgrade drops the shelf
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK + " ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, bookid INTEGER DEFAULT 0, "
                        + "position TEXT, summary TEXT, date INTEGER DEFAULT 0, percent REAL DEFAULT 0)");
            }
        };
    }

    public static DBAdapter getInstance() {
        // The context is compared by reference, so a different app context object leads to a new
        // adapter with its own helper. The outer check avoids locking on the common path, and the
        // inner check stops two threads from both creating an adapter.
        if (instance == null || instance.context != APP.getAppContext()) {
            synchronized (DBAdapter.class) {
                if (instance == null || instance.context != APP.getAppContext()) {
                    instance = new DBAdapter(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * True for the names that mean "the shelf itself" rather than a user folder: empty, "书架",
     * "全部分类" and "全部图书".
     */
    public static boolean isFolderTypeBookShelf(String className) {
        return TextUtils.isEmpty(className) || CLASS_SHELF.equals(className)
                || CLASS_ALL_CLASSES.equals(className) || CLASS_ALL_BOOKS.equals(className);
    }

    private SQLiteDatabase db() {
        // getWritableDatabase returns the helper's cached connection once it is open, and creates
        // or upgrades the file the first time.
        return helper.getWritableDatabase();
    }

    /** Opens the database now (it is otherwise opened on first use). */
    public void open() {
        db();
    }

    public void beginTransaction() {
        // Callers pair this with endTransaction, usually in a finally block, and call
        // setTransactionSuccessful before it to commit. Otherwise the work is rolled back.
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    /** Runs a query written by the caller; the caller closes the cursor. */
    public Cursor execRawQuery(String sql) {
        return db().rawQuery(sql, null);
    }

    /** Runs a query over a folder's books, the folder name bound to the '?' of {@code sql}. */
    public Cursor queryShelfFolderBooks(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    // ---- books ----

    /**
     * Adds a book file to the shelf (or returns the id of the existing row for that path). The
     * new book lies on the shelf in front of everything else.
     */
    public synchronized long insertBook(BookItem book) {
        // Looks the path up first, so adding the same file twice returns the first row's id and
        // adds no second shelf row.
        BookItem old = queryBook(book.mFile);
        if (old != null) {
            return old.mID;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", book.mName);
        cv.put("path", book.mFile);
        cv.put("coverpath", book.mCoverPath);
        cv.put("author", book.mAuthor);
        cv.put("type", book.mType);
        cv.put("bookid", book.mBookID);
        cv.put("booksrc", book.mBookSrc);
        cv.put("resourcetype", book.mResourceType);
        // An empty or null class is stored as the shelf pseudo-class.
        cv.put("class", TextUtils.isEmpty(book.mClass) ? CLASS_SHELF : book.mClass);
        cv.put("readlasttime", book.mReadTime);
        cv.put("ext_txt3", book.getPinYinALL());
        // insert returns -1 on failure. In that case no shelfitem row is written and -1 is
        // returned.
        long id = db().insert(TABLE_BOOK, null, cv);
        if (id >= 0) {
            book.mID = id;
            ContentValues si = new ContentValues();
            si.put("shelfItemId", id);
            si.put("shelfItemType", SHELF_TYPE_BOOK);
            si.put("shelfItemClass", CLASS_SHELF);
            // One below the current minimum puts the book first. With orders 0, -1 and -3 in use
            // it gets -4, and on an empty shelf it gets -1.
            si.put("shelfItemOrder", queryFirstOrder() - 1);
            db().insert(TABLE_SHELF, null, si);
        }
        return id;
    }

    /**
     * Returns all shelf books in shelf order; an empty list when the shelf is empty or the
     * database cannot be read.
     */
    public synchronized ArrayList<BookItem> queryALLBook() {
        ArrayList<BookItem> books = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The left join keeps books that have no shelf row. Their null order sorts before
            // every number in SQLite, and equal orders fall back to id. Folder rows are kept out
            // of the join.
            cursor = db().rawQuery("select b.* from " + TABLE_BOOK + " b left join " + TABLE_SHELF
                    + " s on s.shelfItemId = b.id and s.shelfItemType != " + SHELF_TYPE_FOLDER
                    + " order by s.shelfItemOrder, b.id", null);
            while (cursor.moveToNext()) {
                books.add(readBook(cursor));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            close(cursor);
        }
        return books;
    }

    public synchronized BookItem queryBook(long id) {
        return queryOneBook("id = ?", String.valueOf(id));
    }

    public synchronized BookItem queryBook(String path) {
        if (path == null) {
            return null;
        }
        return queryOneBook("path = ?", path);
    }

    private BookItem queryOneBook(String where, String arg) {
        Cursor c = null;
        try {
            // Only the first matching row is read. For a path that is the only row, because path
            // is UNIQUE.
            c = db().query(TABLE_BOOK, null, where, new String[]{arg}, null, null, null);
            return c.moveToFirst() ? readBook(c) : null;
        } finally {
            close(c);
        }
    }

    private static BookItem readBook(Cursor c) {
        BookItem b = new BookItem();
        // Columns are found by name, so the column order of the table does not matter.
        // downtotalsize and ext_txt3 are not read back into the item.
        b.mID = c.getLong(c.getColumnIndex("id"));
        b.mName = c.getString(c.getColumnIndex("name"));
        b.mFile = c.getString(c.getColumnIndex("path"));
        b.mCoverPath = c.getString(c.getColumnIndex("coverpath"));
        b.mAuthor = c.getString(c.getColumnIndex("author"));
        b.mType = c.getInt(c.getColumnIndex("type"));
        b.mBookID = c.getInt(c.getColumnIndex("bookid"));
        b.mBookSrc = c.getInt(c.getColumnIndex("booksrc"));
        b.mResourceType = c.getInt(c.getColumnIndex("resourcetype"));
        b.mClass = c.getString(c.getColumnIndex("class"));
        b.mReadTime = c.getLong(c.getColumnIndex("readlasttime"));
        b.mReadPosition = c.getString(c.getColumnIndex("readposition"));
        b.mDownStatus = c.getInt(c.getColumnIndex("downstatus"));
        b.mDownProgress = c.getInt(c.getColumnIndex("downprogress"));
        return b;
    }

    /** Removes the book with that file path from the shelf (and from its folder). */
    public synchronized void deleteBook(String path) {
        BookItem book = queryBook(path);
        if (book == null) {
            return;
        }
        // Removes the book's shelf row, never a folder row, and then the book row. A folder entry
        // left empty stays until deleteFolderIfIsEmpty removes it.
        db().delete(TABLE_SHELF, "shelfItemId = ? and shelfItemType != ?",
                new String[]{String.valueOf(book.mID), String.valueOf(SHELF_TYPE_FOLDER)});
        db().delete(TABLE_BOOK, "id = ?", new String[]{String.valueOf(book.mID)});
    }

    /** Download state of the book stored at {@code path}; status 0 when unknown. */
    public synchronized BookItemState initState(String path) {
        BookItemState state = new BookItemState();
        BookItem book = queryBook(path);
        if (book != null) {
            state.status = book.mDownStatus;
            state.progress = book.mDownProgress;
        }
        return state;
    }

    /** Folder class of the book row {@code id}. */
    public synchronized String queryBookListClassById(String id) {
        // Returns null when no row has that id.
        return queryString("select class from " + TABLE_BOOK + " where id = ?", id);
    }

    /** Sets the folder class of the book row {@code id}. */
    public synchronized void updateBookClass(Long id, String className) {
        ContentValues cv = new ContentValues();
        cv.put("class", className);
        // Only booklist changes here. The book's shelfitem row keeps its class until
        // updateShelfItemAll is called.
        db().update(TABLE_BOOK, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Renames a folder in the booklist table: every book of class {@code from} gets {@code to}. */
    public synchronized void updateClass(String from, String to) {
        ContentValues cv = new ContentValues();
        cv.put("class", to);
        // shelfitem rows are renamed separately through updateShelfClassByClass.
        db().update(TABLE_BOOK, cv, "class = ?", new String[]{from});
    }

    /** All folder names used by books, without the shelf pseudo-classes. */
    public synchronized LinkedList<String> queryAllClassfy() {
        LinkedList<String> list = new LinkedList<>();
        Cursor c = null;
        try {
            // Folder names come from two places: the class values in booklist, and the folder rows
            // in shelfitem. A folder with no books still appears through the second. Book classes
            // come first, and names already listed are skipped.
            c = db().rawQuery("select distinct class from " + TABLE_BOOK, null);
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (!isFolderTypeBookShelf(name)) {
                    list.add(name);
                }
            }
        } finally {
            close(c);
        }
        for (String folder : queryShelfItemAllClass()) {
            if (!list.contains(folder)) {
                list.add(folder);
            }
        }
        return list;
    }

    // ---- shelf items ----

    /** Smallest shelf order in use (0 on an empty shelf); a new first item takes one less. */
    public synchronized int queryFirstOrder() {
        // Only shelf-level rows count, meaning loose books and folders. Books inside folders keep
        // their own in-folder order. min over no rows is NULL, which queryInt turns into 0.
        return queryInt("select min(shelfItemOrder) from " + TABLE_SHELF + " where shelfItemType in (1, 2)");
    }

    /** Smallest order inside the folder {@code className} (0 when it is empty). */
    public synchronized int queryFirstInFolderOrder(String className) {
        // The same NULL-to-0 rule applies to an empty folder, so a first book placed into it gets
        // order -1 when callers subtract one.
        return queryInt("select min(shelfItemOrderInFolder) from " + TABLE_SHELF
                + " where shelfItemType = 3 and shelfItemClass = ?", className);
    }

    /** Creates a folder entry with shelf order {@code order}. */
    public synchronized void insertShelfItemFolder(String className, int order) {
        ContentValues cv = new ContentValues();
        // Folder rows carry no book id, and their in-folder order stays at the default 0.
        cv.put("shelfItemId", 0);
        cv.put("shelfItemType", SHELF_TYPE_FOLDER);
        cv.put("shelfItemClass", className);
        cv.put("shelfItemOrder", order);
        // Stores the pinyin of the folder name. updateShelfClassByClass recomputes it when the
        // folder is renamed.
        cv.put("item_ext_txt1", BookItem.toPinYin(className));
        db().insert(TABLE_SHELF, null, cv);
    }

    /** Folder (or "书架") the book row {@code id} lies in on the shelf. */
    public synchronized String queryShelfItemClassById(Long id) {
        // Type 2 rows are skipped, so a folder row never answers for a book. Returns null when the
        // book has no shelf row.
        return queryString("select shelfItemClass from " + TABLE_SHELF
                + " where shelfItemId = ? and shelfItemType != 2", String.valueOf(id));
    }

    /**
     * Moves the book row {@code id}: new folder class, order inside the folder, shelf order and
     * shelf item type (1 on the shelf, 3 in a folder). -1 leaves an order unchanged.
     */
    public synchronized void updateShelfItemAll(Long id, String className, int orderInFolder, int order, int type) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", className);
        cv.put("shelfItemType", type);
        if (orderInFolder != -1) {
            cv.put("shelfItemOrderInFolder", orderInFolder);
        }
        if (order != -1) {
            cv.put("shelfItemOrder", order);
        }
        // Matches any non-folder row of the book, so it applies whether the book is loose, in a
        // folder or being dragged as type 4.
        db().update(TABLE_SHELF, cv, "shelfItemId = ? and shelfItemType != 2", new String[]{String.valueOf(id)});
    }

    /** Sets the shelf item type of the book row {@code id} (e.g. 4 while it is dropped into a folder). */
    public synchronized void updateShelftype(long id, int type) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemType", type);
        db().update(TABLE_SHELF, cv, "shelfItemId = ? and shelfItemType != 2", new String[]{String.valueOf(id)});
    }

    /** Renames a folder in the shelfitem table. */
    public synchronized void updateShelfClassByClass(String from, String to) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", to);
        // Renames every row with that class, the folder's books and the folder row alike. Then
        // only the folder row's pinyin is recomputed under the new name.
        db().update(TABLE_SHELF, cv, "shelfItemClass = ?", new String[]{from});
        ContentValues pinyin = new ContentValues();
        pinyin.put("item_ext_txt1", BookItem.toPinYin(to));
        db().update(TABLE_SHELF, pinyin, "shelfItemClass = ? and shelfItemType = 2", new String[]{to});
    }

    /** Names of all folders, in shelf order. */
    public synchronized ArrayList<String> queryShelfItemAllClass() {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db().rawQuery("select shelfItemClass from " + TABLE_SHELF
                    + " where shelfItemType = 2 order by shelfItemOrder", null);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            close(c);
        }
        return list;
    }

    public synchronized void updateShelfOrderById(int id, int order) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemOrder", order);
        // Only loose books of type 1 are moved. A book inside a folder is reordered through
        // updateShelfOrderInFolderById.
        db().update(TABLE_SHELF, cv, "shelfItemId = ? and shelfItemType = 1", new String[]{String.valueOf(id)});
    }

    public synchronized void updateShelfOrderByClass(String className, int order) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemOrder", order);
        // Only the folder row itself is reordered. The books inside keep their in-folder orders.
        db().update(TABLE_SHELF, cv, "shelfItemClass = ? and shelfItemType = 2", new String[]{className});
    }

    /** Order of the book row {@code id} inside its folder. */
    public synchronized int queryShelfOrderInFolderById(long id) {
        // Returns 0 when the book is not inside a folder.
        return queryInt("select shelfItemOrderInFolder from " + TABLE_SHELF
                + " where shelfItemId = ? and shelfItemType = 3", String.valueOf(id));
    }

    public synchronized void updateShelfOrderInFolderById(long id, int order) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemOrderInFolder", order);
        db().update(TABLE_SHELF, cv, "shelfItemId = ? and shelfItemType = 3", new String[]{String.valueOf(id)});
    }

    /** Books of the folder with in-folder order in (from, to] move one place up. */
    public synchronized void updateShelfOrderInFolderSubtract1FromTo(int from, int to, String className) {
        // The values bind in order to the three placeholders: class, from, to. For example, from 2
        // and to 5 turn orders 3, 4 and 5 into 2, 3 and 4, which frees 5 for a book moved down
        // from 2.
        db().execSQL("update " + TABLE_SHELF + " set shelfItemOrderInFolder = shelfItemOrderInFolder - 1"
                + " where shelfItemType = 3 and shelfItemClass = ? and shelfItemOrderInFolder > ?"
                + " and shelfItemOrderInFolder <= ?", new Object[]{className, from, to});
    }

    /** Books of the folder with in-folder order in [from, to) move one place down. */
    public synchronized void updateShelfOrderInFolderPlus1FromTo(int from, int to, String className) {
        // For example, from 1 and to 4 turn orders 1, 2 and 3 into 2, 3 and 4, which frees 1 for a
        // book moved up from 4.
        db().execSQL("update " + TABLE_SHELF + " set shelfItemOrderInFolder = shelfItemOrderInFolder + 1"
                + " where shelfItemType = 3 and shelfItemClass = ? and shelfItemOrderInFolder >= ?"
                + " and shelfItemOrderInFolder < ?", new Object[]{className, from, to});
    }

    /** Puts the folder in front of every other shelf item. */
    public synchronized void pushFolderToFirstOrder(String className) {
        // Follows the same rule as a newly added book: one below the current minimum shelf order.
        updateShelfOrderByClass(className, queryFirstOrder() - 1);
    }

    /**
     * Of two online books, returns the id of the one that comes later on the shelf; empty when
     * either is not on the shelf.
     */
    public synchronized String compareOrderByBookId(String bookId, int otherBookId) {
        // Loose books are sorted by descending shelf order, so the first row is the book shown
        // later on the shelf.
        String sql = "select b.bookid from " + TABLE_SHELF + " s join " + TABLE_BOOK
                + " b on s.shelfItemId = b.id where s.shelfItemType = 1 and b.bookid in (?, ?)"
                + " order by s.shelfItemOrder desc";
        Cursor c = null;
        try {
            c = db().rawQuery(sql, new String[]{bookId, String.valueOf(otherBookId)});
            // With two different ids, fewer than two rows means one of them is not a loose shelf
            // book. When both ids are equal, a single row is enough.
            if (c.getCount() < 2 && !bookId.equals(String.valueOf(otherBookId))) {
                return "";
            }
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            close(c);
        }
    }

    /** Deletes the folder entry when no book is left in it. */
    public synchronized void deleteFolderIfIsEmpty(String className) {
        if (isFolderTypeBookShelf(className)) {
            return;
        }
        // Counts books in the folder, including one mid-drag as type 4, so a folder that is being
        // dropped into is not removed.
        int books = queryInt("select count(*) from " + TABLE_SHELF
                + " where shelfItemType in (3, 4) and shelfItemClass = ?", className);
        if (books == 0) {
            db().delete(TABLE_SHELF, "shelfItemType = 2 and shelfItemClass = ?", new String[]{className});
        }
    }

    public synchronized void deleteFolderIfIsEmpty(List<String> classNames) {
        for (String name : classNames) {
            deleteFolderIfIsEmpty(name);
        }
    }

    /** Drops the folders of the list that no book uses any more. */
    public synchronized void clearInvalidClass(List<String> classNames) {
        deleteFolderIfIsEmpty(classNames);
    }

    // ---- helpers ----

    private int queryInt(String sql, String... args) {
        Cursor c = null;
        try {
            c = db().rawQuery(sql, args);
            // A missing row and a NULL value both give 0, so callers cannot tell an empty result
            // from a stored 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    private String queryString(String sql, String... args) {
        Cursor c = null;
        try {
            c = db().rawQuery(sql, args);
            // Returns null when no row matches or when the column holds NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            close(c);
        }
    }

    private static void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }


    /** The shelf book with the online id {@code bookId}; null when there is none. */
    public synchronized BookItem queryBookByBookId(int bookId) {
        // When several rows share the online id, only the first row returned is used.
        return queryOneBook("bookid = ?", String.valueOf(bookId));
    }

    /** Removes the book row {@code id} from the shelf (and from its folder). */
    public synchronized void deleteBookById(long id) {
        // Does the same two deletes as deleteBook(String), without the lookup by path.
        db().delete(TABLE_SHELF, "shelfItemId = ? and shelfItemType != ?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_TYPE_FOLDER)});
        db().delete(TABLE_BOOK, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Removes the book row {@code id} from the shelf (and from its folder). */
    public synchronized void deleteBook(long id) {
        deleteBookById(id);
    }

    /** Another shelf row of the online book {@code bookId}, stored at a path other than {@code path}; null when there is none. */
    public synchronized BookItem queryBookIDWithoutPath(int bookId, String path) {
        // 0 is treated as having no online id, so books without one never match each other here.
        if (bookId == 0) {
            return null;
        }
        Cursor c = null;
        try {
            c = db().query(TABLE_BOOK, null, "bookid = ? and path != ?",
                    new String[]{String.valueOf(bookId), path == null ? "" : path}, null, null, null);
            return c.moveToFirst() ? readBook(c) : null;
        } finally {
            close(c);
        }
    }

    // ---- bookmarks

    /** The bookmarks of the book file at {@code path}, in the order they were added. */
    public synchronized ArrayList<BookMark> queryBookMarks(String path) {
        ArrayList<BookMark> marks = new ArrayList<BookMark>();
        Cursor c = null;
        try {
            // Sorting by id gives the insertion order of the autoincrement key.
            c = db().query(TABLE_BOOKMARK, null, "path = ?", new String[]{path == null ? "" : path},
                    null, null, "id");
            while (c.moveToNext()) {
                BookMark mark = new BookMark();
                mark.mID = c.getLong(c.getColumnIndex("id"));
                mark.mBookID = c.getLong(c.getColumnIndex("bookid"));
                mark.mPositon = c.getString(c.getColumnIndex("position"));
                mark.mSummary = c.getString(c.getColumnIndex("summary"));
                mark.mDate = c.getLong(c.getColumnIndex("date"));
                mark.mPercent = c.getFloat(c.getColumnIndex("percent"));
                marks.add(mark);
            }
        } finally {
            close(c);
        }
        return marks;
    }

    /** Stores {@code mark} for the book file at {@code path}; its id becomes the row's, -1 if it was not stored. */
    public synchronized long insertBookMark(String path, BookMark mark) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("bookid", mark.mBookID);
        cv.put("position", mark.mPositon);
        cv.put("summary", mark.mSummary);
        cv.put("date", mark.mDate);
        cv.put("percent", mark.mPercent);
        // On failure insert returns -1, and that value becomes the mark's id.
        mark.mID = db().insert(TABLE_BOOKMARK, null, cv);
        return mark.mID;
    }

    /** Removes the bookmark numbered {@code id}; true if there was one. */
    public synchronized boolean deleteBookMark(long id) {
        return db().delete(TABLE_BOOKMARK, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    // ---- highlights: kept per book file by BookNotes, found here through the shelf's books

    private synchronized ArrayList<String> queryAllPaths() {
        // Collects the paths of every booklist row, whether the book lies loose or inside a
        // folder.
        ArrayList<String> paths = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db().query(TABLE_BOOK, new String[]{"path"}, null, null, null, null, null);
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            close(c);
        }
        return paths;
    }

    /** The highlight numbered {@code id} in any shelf book; null when there is none. */
    public BookHighLight queryHighLightByKeyID(long id) {
        // A linear search that loads each book's highlights from BookNotes in turn until an id
        // matches. Only the path query is synchronized. The highlight loading is not.
        for (String path : queryAllPaths()) {
            for (BookHighLight h : BookNotes.loadHighlights(path)) {
                if (h.id == id) {
                    return h;
                }
            }
        }
        return null;
    }

    /** The number of the highlight from {@code positionS} to {@code positionE} in any shelf book; 0 when there is none. */
    public long queryNoteIdByUnique(String positionS, String positionE) {
        for (String path : queryAllPaths()) {
            for (BookHighLight h : BookNotes.loadHighlights(path)) {
                // Both ends must be equal. A stored highlight with a null start or end never
                // matches.
                if (h.positionS != null && h.positionS.equals(positionS) && h.positionE != null && h.positionE.equals(positionE)) {
                    return h.id;
                }
            }
        }
        return 0;
    }

    /**
     * Stores {@code highLight} in place of the one between the same positions in its book;
     * {@code sync} also sends its idea.
     */
    public void updateHighLightByPostion(BookHighLight highLight, boolean sync) {
        for (String path : queryAllPaths()) {
            ArrayList<BookHighLight> list = BookNotes.loadHighlights(path);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).positionS != null && list.get(i).positionS.equals(highLight.positionS)
                        && list.get(i).positionE != null && list.get(i).positionE.equals(highLight.positionE)) {
                    // Only the first highlight with matching ends is replaced, in the first book
                    // that has one. That book's whole list is then written back.
                    list.set(i, highLight);
                    BookNotes.saveHighlights(path, list);
                    if (sync) {
                        // The sync is called only after the updated list has been saved.
                        com.torbedor.iReader.idea.IdeaManager.getInstance().syncIdea(highLight, true);
                    }
                    return;
                }
            }
        }
    }

    /** The highlight with the unique key {@code unique} in the shelf book {@code bookId}; null when there is none. */
    public BookHighLight queryHighLightByUnique(int bookId, String unique) {
        // Only the first shelf book with that online id is searched. A null unique key returns
        // null without loading anything.
        BookItem book = queryBookByBookId(bookId);
        if (book == null || unique == null) {
            return null;
        }
        for (BookHighLight h : BookNotes.loadHighlights(book.mFile)) {
            if (unique.equals(h.unique)) {
                return h;
            }
        }
        return null;
    }

    /** Stores {@code highLight} in place of the one with its number. */
    public void updateHighLight(BookHighLight highLight) {
        if (highLight == null) {
            return;
        }
        for (String path : queryAllPaths()) {
            ArrayList<BookHighLight> list = BookNotes.loadHighlights(path);
            for (int i = 0; i < list.size(); i++) {
                // Ids are compared across all books, so the first book holding that id receives
                // the replacement.
                if (list.get(i).id == highLight.id) {
                    list.set(i, highLight);
                    BookNotes.saveHighlights(path, list);
                    return;
                }
            }
        }
    }
}
