/*
 * Static helpers that turn a book and highlight positions into MD5 keys; getBookKey and
 * buildUnique agree for a local book only when given the same file name.
 */
package dt;

import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.MD5;

import java.io.File;

/**
 * The keys a book's notes are synchronised under: the book key (the online book id, or for a
 * local book the MD5 of its file name) and a highlight's unique key (MD5 of the book key and the
 * highlight's start and end positions), so the same highlight gets the same key on every device.
 */
public final class DownloadHelper {

    private DownloadHelper() {
    }

    /** "" for no book or a local book without a file. */
    public static String getBookKey(BookItem item) {
        if (item == null) {
            return "";
        }
        if (item.mBookID > 0) {
            return String.valueOf(item.mBookID);
        }
        if (TextUtils.isEmpty(item.mFile)) {
            return "";
        }
        // Only the file name is hashed, not the folder, so moving the file keeps the key, and two
        // local books with the same name share one key.
        return MD5.getMD5(new File(item.mFile).getName());
    }

    /** The unique key of a highlight of the book file {@code bookPath} (a local book's key is its file name's MD5). */
    public static String buildUnique(String bookPath, String positionS, String positionE) {
        return getHighlightUnique(bookPath == null ? "" : MD5.getMD5(new File(bookPath).getName()), positionS, positionE);
    }

    public static String getHighlightUnique(String bookKey, String positionS, String positionE) {
        // The bar separators keep the parts apart: key 1 with positions 23 and 4 gives 1|23|4,
        // which differs from key 12 with positions 3 and 4.
        return MD5.getMD5(bookKey + "|" + positionS + "|" + positionE);
    }
}
