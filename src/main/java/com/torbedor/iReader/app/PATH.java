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
}
