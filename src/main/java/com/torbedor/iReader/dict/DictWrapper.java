package com.torbedor.iReader.dict;

import android.net.Uri;

import java.io.File;

/**
 * The app's dictionary: the word database of the older dictionary plugin, once
 * {@link #initDict} has found it, and the web lookups offered next to it.
 */
public final class DictWrapper {

    /** The word database's file name in the plugin folder. */
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    private static final String BAIKE_SEARCH_URL = "https://baike.baidu.com/search/word?word=";
    private static final String ICIBA_SEARCH_URL = "https://www.iciba.com/word?w=";

    private static String dictPath;

    private DictWrapper() {
    }

    /**
     * Takes the word database from the plugin folder {@code plugDir} (ending with "/"). A database
     * already taken is kept unless {@code reload}. Returns whether a database is in use.
     */
    public static synchronized boolean initDict(String plugDir, boolean reload) {
        if (dictPath != null && !reload) {
            return true;
        }
        File file = new File(plugDir + DICT_FILE_NAME);
        dictPath = file.isFile() ? file.getAbsolutePath() : null;
        return dictPath != null;
    }

    /** The word database in use, null when {@link #initDict} found none. */
    public static synchronized String getDictPath() {
        return dictPath;
    }

    /** The encyclopaedia search page for {@code word}. */
    public static String generateBaikeSearchUrl(String word) {
        return BAIKE_SEARCH_URL + Uri.encode(word == null ? "" : word);
    }

    /** The online dictionary page for {@code word}. */
    public static String generateIcibaSearchUrl(String word) {
        return ICIBA_SEARCH_URL + Uri.encode(word == null ? "" : word);
    }
}
