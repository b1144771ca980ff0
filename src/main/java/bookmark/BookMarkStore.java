/*
 * Stores marks as SharedPreferences long entries keyed by book id; add keeps the first mark time
 * while update overwrites it, and apply writes to disk in the background.
 */
package bookmark;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * The ids of the books the reader may keep whole on the device (bought or unlocked): a book id
 * maps to the time it was marked, in milliseconds.
 */
public class BookMarkStore {

    private static final String FILE = "book_mark_store";

    private final SharedPreferences prefs;

    public BookMarkStore() {
        prefs = APP.getAppContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean contains(String bookId) {
        // A null id is never marked, so it reads as false.
        return bookId != null && prefs.contains(bookId);
    }

    /** Marks the book; a book already marked keeps its first time. */
    public void add(String bookId) {
        if (bookId != null && !prefs.contains(bookId)) {
            // apply returns before the disk write; contains sees the new entry in memory at once.
            prefs.edit().putLong(bookId, System.currentTimeMillis()).apply();
        }
    }

    /** Marks the book now (again), e.g. after it was unlocked. */
    public void update(String bookId) {
        if (bookId != null) {
            prefs.edit().putLong(bookId, System.currentTimeMillis()).apply();
        }
    }
}
