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

    /** Folder of temporary and cached files. */
    public static String getCacheDir() {
        return getDir("cache");
    }

    private static String getDir(String name) {
        Context context = APP.getAppContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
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
        return getDir("openfail") + new File(bookPath).getName() + ".fail";
    }

    /** The reader's layout cache of the book at {@code bookPath}. */
    public static String getBookCachePathNamePostfix(String bookPath) {
        return getDir("bookcache") + new File(bookPath).getName() + ".cache";
    }

    /** Downloaded chapter {@code chapter} of online book {@code bookId}. */
    public static String getChapPathName(int bookId, int chapter) {
        return getDir("chap" + File.separator + bookId) + chapter + ".chp";
    }

    /** Chapter list of online book {@code bookId}. */
    public static String getChapListPathName_New(int bookId) {
        return getDir("chap" + File.separator + bookId) + "chaplist.json";
    }

    /** The file that caches the avatar at {@code url}: the head-picture folder, named by the address's hash. */
    public static String getUsrHeadPicPath(String url) {
        return getDir("head") + Integer.toHexString(String.valueOf(url).hashCode()) + ".jpg";
    }
}
