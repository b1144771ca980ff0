/*
 * Stores the list as comma-joined id text in SPHelper; each add reads it, moves or inserts the id
 * at the front, trims it to 20 and writes it back.
 */
package booktag;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the ids of the online books most recently added to the shelf (newest first, at most
 * {@link #MAX_BOOKS}), from which the book tags shown to the user are drawn.
 */
public final class BookTagManager {

    private static final String KEY_ADDED_BOOKS = "book_tag_added_books";
    private static final int MAX_BOOKS = 20;

    private static final BookTagManager INSTANCE = new BookTagManager();

    private BookTagManager() {
    }

    public static BookTagManager getInstance() {
        return INSTANCE;
    }

    /** Puts {@code bookId} first in the list; a local book (id 0 or less) is not kept. */
    public synchronized void onBookAdded(int bookId) {
        if (bookId <= 0) {
            return;
        }
        String saved = SPHelper.getInstance().getString(KEY_ADDED_BOOKS, "");
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            // Arrays.asList is copied into an ArrayList because that fixed-size view cannot have
            // items removed or inserted.
            ids.addAll(Arrays.asList(saved.split(",")));
        }
        String id = String.valueOf(bookId);
        // Example: saved 7,3,9 and id 3 give 3,7,9; an id already present is moved, not
        // duplicated.
        ids.remove(id);
        ids.add(0, id);
        // Drops ids from the end, so a 21st id pushes the oldest one out.
        while (ids.size() > MAX_BOOKS) {
            ids.remove(ids.size() - 1);
        }
        SPHelper.getInstance().setString(KEY_ADDED_BOOKS, TextUtils.join(",", ids));
    }
}
