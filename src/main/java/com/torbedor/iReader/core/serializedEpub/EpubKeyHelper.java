/*
 * Builds the download keys of EPUB books by putting a prefix before the book id. Every book id
 * whose key is asked for goes into a shared set until release drops it, which is what isInUse
 * reports. It also checks for public serialized-EPUB resources by a file name prefix in a cache
 * folder. The set is guarded by the class lock; building the key text needs none.
 */
package com.torbedor.iReader.core.serializedEpub;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

/**
 * Keys of the downloads of an EPUB book's chapters (a task under the book's key, or the whole
 * book under its alternative key), and the public resources of serialized EPUBs kept on the
 * device ({@link #getPubResDir()}, one file "resId_version" per resource).
 */
public final class EpubKeyHelper {

    /**
     * Prefixes of the two key kinds: book "12" gives "epub_12" and "epub_pack_12".
     */
    private static final String KEY_PREFIX = "epub_";
    private static final String ALT_KEY_PREFIX = "epub_pack_";

    /** Book ids whose keys were handed out while a reader had them open. */
    private static final HashSet<String> IN_USE = new HashSet<String>();

    private EpubKeyHelper() {
    }

    /** The key of the chapter cache download of book {@code bookId}: its pack ({@link #getAltKey}). */
    public static String buildKey(String bookId) {
        // Returns the same key as getAltKey, so the chapter cache and the whole-book download
        // share one key and one in-use mark.
        return getAltKey(bookId);
    }

    /** The key of the download of book {@code bookId}. */
    public static String getKey(String bookId) {
        // Asking for a key marks the book as in use; only a later release clears the mark.
        use(bookId);
        return KEY_PREFIX + bookId;
    }

    /** The key of the download of book {@code bookId} as a whole (a pack). */
    public static String getAltKey(String bookId) {
        use(bookId);
        return ALT_KEY_PREFIX + bookId;
    }

    /**
     * Adding an id twice has no effect. One release therefore clears the mark however many keys
     * were asked for.
     */
    private static synchronized void use(String bookId) {
        IN_USE.add(bookId);
    }

    /** Keys of book {@code bookId} were handed out and not released. */
    public static synchronized boolean isInUse(String bookId) {
        return IN_USE.contains(bookId);
    }

    /** The reader of book {@code bookId} closed. */
    public static synchronized void release(String bookId) {
        IN_USE.remove(bookId);
    }

    public static void release(int bookId) {
        // Int ids go through their decimal text, so release(12) clears the mark left by
        // getKey("12").
        release(String.valueOf(bookId));
    }

    /** Where the public resources of serialized EPUBs are kept. */
    public static File getPubResDir() {
        return new File(PATH.getCacheDir(), "epubres");
    }

    /** Some version of public resource {@code resId} is on the device. */
    public static boolean isPubResCached(final int resId) {
        // The folder is not created here.
        File dir = getPubResDir();
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Any version matches: resource 5 matches "5_1" and "5_3". "51_2" does not match,
                // because of the underscore.
                return name.startsWith(resId + "_");
            }
        });
        // A missing folder makes list return null, which reads as not cached.
        return names != null && names.length > 0;
    }
}
