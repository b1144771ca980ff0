/*
 * Maps the app's data kinds to folders and files under one storage root, all through getDir, which
 * picks external or internal storage and creates the folder. Book-related names are derived from a
 * book's file name or numeric id, so the same input always gives the same path.
 * getChapIDByChapPathName reads back the number that getChapPathName put into a chapter file name.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import java.io.File;

/**
 * The app's working folders, under its external files folder (or its internal files folder when
 * there is no external storage). Each getter creates its folder on demand and returns the path
 * with a trailing separator, so a file name can be appended directly.
 */
public final class PATH {

    private PATH() {
    }

    /** Folder of crash logs. */
    public static String getLogDir() {
        return getDir("log");
    }

    /** Folder of installed fonts. */
    public static String getFontDir() {
        return getDir("fonts");
    }

    /** Folder the notes of a book are exported to. */
    public static String getNoteBook() {
        return getDir("notebook");
    }

    /** Folder of temporary and cached files. */
    public static String getCacheDir() {
        return getDir("cache");
    }

    /**
     * Runs on every getter, so each call checks the disk and may create folders. The root falls
     * back to internal storage whenever the external folder is unavailable, so paths obtained at
     * different times can differ.
     */
    private static String getDir(String name) {
        Context context = APP.getAppContext();
        // getExternalFilesDir answers null when shared storage is not available.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.isDirectory()) {
            // mkdirs also builds nested levels such as "chap/1024".
            dir.mkdirs();
        }
        // The trailing separator lets callers append a name directly, e.g. ".../fonts/" plus
        // "a.ttf".
        return dir.getAbsolutePath() + File.separator;
    }

    /** Folder of backup files (e.g. the cached sign-in state). */
    public static String getBackupDir() {
        return getDir("backup");
    }

    /** Folder of the downloaded skins, one unpacked folder each. */
    public static String getSkinDir() {
        return getDir("skins");
    }

    /** Folder of the books received by Wi-Fi transfer. */
    public static String getWifiDir() {
        return getDir("wifi");
    }

    /** Marker file that exists while the book at {@code bookPath} failed to open last time. */
    public static String getBookNameCheckOpenFail(String bookPath) {
        // Only the file name is used, so "/a/x.txt" and "/b/x.txt" share the marker "x.txt.fail".
        return getDir("openfail") + new File(bookPath).getName() + ".fail";
    }

    /** The reader's layout cache of the book at {@code bookPath}. */
    public static String getBookCachePathNamePostfix(String bookPath) {
        return getDir("bookcache") + new File(bookPath).getName() + ".cache";
    }

    /** Downloaded chapter {@code chapter} of online book {@code bookId}. */
    public static String getChapPathName(int bookId, int chapter) {
        // Each online book gets its own folder: getChapPathName(1024, 12) gives
        // "<root>/chap/1024/12.chp".
        return getDir("chap" + File.separator + bookId) + chapter + ".chp";
    }

    /** Chapter list of online book {@code bookId}. */
    public static String getChapListPathName_New(int bookId) {
        return getDir("chap" + File.separator + bookId) + "chaplist.json";
    }

    /** The file that caches the avatar at {@code url}: the head-picture folder, named by the address's hash. */
    public static String getUsrHeadPicPath(String url) {
        // String.valueOf turns a null url into "null" before hashing. The hex of hashCode names
        // the file, so different addresses with equal hashes share one file.
        return getDir("head") + Integer.toHexString(String.valueOf(url).hashCode()) + ".jpg";
    }

    /** Folder of the downloaded chapters of online books. */
    public static String getChapDir() {
        return getDir("chap");
    }

    /** The chapter number in a chapter file name made by {@link #getChapPathName} ("12.chp" is 12), -1 if none. */
    public static int getChapIDByChapPathName(String chapPathName) {
        if (chapPathName == null) {
            return -1;
        }
        // Only the name part counts: "/x/chap/1024/12.chp" gives "12.chp", and the digits before
        // the first dot give 12. "chaplist.json" fails to parse and gives -1, and a name with no
        // dot is parsed whole.
        String name = new File(chapPathName).getName();
        int dot = name.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? name : name.substring(0, dot));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Folder of serialized epub book {@code bookId}: its chapters and shared resources. */
    public static String getSerializedEpubBookDir(int bookId) {
        return getDir("epub" + File.separator + bookId);
    }

    /** Chapter {@code chapter} of serialized epub book {@code bookId}. */
    public static String getSerializedEpubChapPathName(int bookId, int chapter) {
        return getSerializedEpubBookDir(bookId) + chapter + ".epub";
    }

    /** Shared resources of serialized epub book {@code bookId}, in their version {@code version} (0: the current one). */
    public static String getSerializedEpubResPathName(int bookId, int version) {
        // Version 0 gives "res.zip"; version 3 gives "res_3.zip".
        return getSerializedEpubBookDir(bookId) + (version == 0 ? "res.zip" : "res_" + version + ".zip");
    }

    /** Folder of the images the app keeps (the reward video's guide picture). */
    public static String getImageSaveDir() {
        return getDir("image");
    }

    /** Folder of book covers and the fee page templates. */
    public static String getCoverDir() {
        return getDir("cover");
    }

    /** The cover image of the book at {@code bookPath}. */
    public static String getCoverPathName(String bookPath) {
        // "/sd/books/a.txt" gives "<cover dir>/a.txt.jpg"; a null path becomes "null.jpg" instead
        // of failing.
        return getCoverDir() + new File(String.valueOf(bookPath)).getName() + ".jpg";
    }

    /** As {@link #getCoverPathName(String)}. */
    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    /** The app's internal cache folder (kept when external storage is gone). */
    public static String getCacheDirInternal() {
        // Not built through getDir, so it never uses external storage and is not created here.
        return APP.getAppContext().getCacheDir().getAbsolutePath() + File.separator;
    }

    /** Whether the book at {@code bookPath} lies in the app's internal storage (needs no sd card). */
    public static boolean isInternalBook(String bookPath) {
        if (bookPath == null) {
            return false;
        }
        // The parent of the files folder is the app's private data folder; the test is a plain
        // string prefix match on its absolute path.
        File data = APP.getAppContext().getFilesDir().getParentFile();
        return data != null && bookPath.startsWith(data.getAbsolutePath());
    }
}
