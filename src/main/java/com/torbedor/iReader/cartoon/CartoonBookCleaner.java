/*
 * Eager singleton that deletes one book's pages. It builds the path "cartoon/<bookId>" under the
 * app cache directory and hands that path to FILE.delete.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * Removes the downloaded pages of a cartoon book.
 */
public class CartoonBookCleaner {

    /**
     * Created when the class loads, so getInstance always returns this one object and never needs
     * locking.
     */
    private static final CartoonBookCleaner INSTANCE = new CartoonBookCleaner();

    private CartoonBookCleaner() {
    }

    public static CartoonBookCleaner getInstance() {
        return INSTANCE;
    }

    public void removeBook(String bookId) {
        File dir = new File(PATH.getCacheDir(), "cartoon" + File.separator + bookId);
        FILE.delete(dir.getAbsolutePath());
    }
}
