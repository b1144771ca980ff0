/*
 * Removes a book's cache folder, built as the cache directory plus book and the id; for id 42 that
 * is the cache directory's book/42, handed to FILE.delete as an absolute path.
 */
package bookcache;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * Deletes the reader's cache files of a book (layout and chapter caches under the cache folder).
 */
public final class BookCacheCleaner {

    private BookCacheCleaner() {
    }

    public static void clear(String bookId) {
        FILE.delete(new File(PATH.getCacheDir(), "book" + File.separator + bookId).getAbsolutePath());
    }
}
