/*
 * Builds plain string keys that MarkSyncManager uses to tell books and bookmarks apart.
 */
package marksync;

import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.MD5;

import java.io.File;

/**
 * Keys under which bookmarks are synced: a book is keyed by its online id, or for a book of the
 * device only by the MD5 of its file name (the same book keeps its key when moved); a bookmark by
 * its book key and its position.
 */
public final class MarkKeys {

    private MarkKeys() {
    }

    /** "bid_&lt;online id&gt;", "file_&lt;md5 of file name&gt;", or "" when the book cannot be keyed. */
    public static String getBookKey(BookItem book) {
        // MarkSyncManager.submit ignores an empty book key, so an unkeyable book is never synced.
        if (book == null) {
            return "";
        }
        // An online id above 0 takes precedence over the file, so a downloaded online book is
        // keyed by its id.
        if (book.mBookID > 0) {
            return "bid_" + book.mBookID;
        }
        if (TextUtils.isEmpty(book.mFile)) {
            return "";
        }
        return "file_" + MD5.getMD5(new File(book.mFile).getName());
    }

    /** The key of the bookmark at {@code position} ("chapter:offset") of the book. */
    public static String getMarkKey(String bookKey, String position) {
        // Example: book key "bid_42" and position "3:120" give "bid_42|3:120"; a null position
        // gives "bid_42|".
        return bookKey + "|" + (position == null ? "" : position);
    }
}
