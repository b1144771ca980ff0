/*
 * Finds a word database file once, then answers each lookup by scanning that file on a new
 * background thread and handing the result to the listener on the main thread. initDict must run
 * first: until then getDictPath is null and every lookup reports no entry. Matching lines become a
 * DictParaphrasisInfo whose shape depends on whether the word contains English letters. The two
 * URL builders only append the encoded word to fixed search pages.
 */
package com.torbedor.iReader.dict;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's dictionary: the word database of the older dictionary plugin, once
 * {@link #initDict} has found it, and the web lookups offered next to it.
 */
public final class DictWrapper {

    /** The word database's file name in the plugin folder. */
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    /**
     * Fixed search page prefixes; the word is appended after URL encoding.
     */
    private static final String BAIKE_SEARCH_URL = "https://baike.baidu.com/search/word?word=";
    private static final String ICIBA_SEARCH_URL = "https://www.iciba.com/word?w=";

    /**
     * Set and read under the class lock; null until initDict finds the file.
     */
    private static String dictPath;

    private DictWrapper() {
    }

    /**
     * Takes the word database from the plugin folder {@code plugDir} (ending with "/"). A database
     * already taken is kept unless {@code reload}. Returns whether a database is in use.
     */
    public static synchronized boolean initDict(String plugDir, boolean reload) {
        // With a path already set, the folder is not checked again, so a file deleted later still
        // counts as in use until a reload.
        if (dictPath != null && !reload) {
            return true;
        }
        // plugDir is joined as text, so without a trailing "/" the file name is glued onto the
        // last folder name.
        File file = new File(plugDir + DICT_FILE_NAME);
        // A reload that finds no file drops the earlier database.
        dictPath = file.isFile() ? file.getAbsolutePath() : null;
        return dictPath != null;
    }

    /** The word database in use, null when {@link #initDict} found none. */
    public static synchronized String getDictPath() {
        return dictPath;
    }

    /**
     * Looks {@code word} up in the word database off the main thread and reports to
     * {@code listener} on the main thread: the entry found, null when there is no database or no
     * entry, or an error when the database cannot be read. The database is UTF-8 text, one meaning
     * group per line: the word, a tab, then the meanings separated by "；", led by a part of speech
     * ending in "." for words with English letters (e.g. "read\tv. 读；阅读").
     */
    public static void translateWord(final String word, final TranslateWordListener listener) {
        // The path is read once on the calling thread, so a later initDict does not change this
        // lookup.
        final String path = getDictPath();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DictParaphrasisInfo found = null;
                boolean failed = false;
                // A null or blank word, or no database, skips the file and reports a null entry
                // rather than an error.
                if (path != null && word != null && word.trim().length() > 0) {
                    try {
                        // Spaces around the word are trimmed, so " read " matches "read".
                        found = lookUp(path, word.trim());
                    } catch (IOException e) {
                        failed = true;
                    }
                }
                // Copied into final locals so the posted Runnable can read them.
                final DictParaphrasisInfo info = found;
                final boolean error = failed;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error) {
                            listener.TranslateError();
                        } else {
                            listener.TranslateOk(info);
                        }
                    }
                });
            }
        }, "dict-lookup").start();
    }

    private static DictParaphrasisInfo lookUp(String path, String word) throws IOException {
        List<String> lines = new ArrayList<>();
        // The whole file is read on every lookup. Every matching line is kept, so a word with
        // several meaning groups gets one group per line.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                // tab > 0 skips lines with no tab or with an empty head. The head is trimmed and
                // compared ignoring case, so a line starting "Read\t" matches "read".
                if (tab > 0 && line.substring(0, tab).trim().equalsIgnoreCase(word)) {
                    lines.add(line.substring(tab + 1).trim());
                }
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        DictParaphrasisInfo info = new DictParaphrasisInfo();
        // A word for which getEnglishCharCount is above 0 gets the part-of-speech shape; any other
        // word gets the Chinese entry shape.
        if (StringUtils.getEnglishCharCount(word) > 0) {
            DictParaphrasisInfo.DictYbsInfo ybs = new DictParaphrasisInfo.DictYbsInfo();
            ybs.mCxsInfo = new DictParaphrasisInfo.DictCxsInfo[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                String text = lines.get(i);
                DictParaphrasisInfo.DictCxsInfo cxs = new DictParaphrasisInfo.DictCxsInfo();
                // A part of speech is taken only when the text before the first space ends in ".".
                // "v. 读；阅读" gives mCx "v." and meanings "读" and "阅读"; a line with no space keeps
                // all its text as meanings.
                int space = text.indexOf(' ');
                if (space > 0 && text.charAt(space - 1) == '.') {
                    cxs.mCx = text.substring(0, space);
                    text = text.substring(space + 1).trim();
                }
                // Splits on the full-width semicolon only, so an ASCII ";" stays inside a meaning.
                cxs.mJxs = text.split("；");
                ybs.mCxsInfo[i] = cxs;
            }
            // All groups go under one pronunciation entry whose pronunciation fields stay null.
            info.mYbsInfos = new DictParaphrasisInfo.DictYbsInfo[]{ybs};
        } else {
            DictParaphrasisInfo.CCSpell spell = new DictParaphrasisInfo.CCSpell();
            // Each matching line becomes one meaning of a single spelling; mSpell and the other
            // spelling fields stay null.
            spell.mMeans = lines.toArray(new String[0]);
            DictParaphrasisInfo.CCMeanInfo cc = new DictParaphrasisInfo.CCMeanInfo();
            cc.mSpells = new DictParaphrasisInfo.CCSpell[]{spell};
            info.mCCInfo = cc;
        }
        return info;
    }

    /** The encyclopaedia search page for {@code word}. */
    public static String generateBaikeSearchUrl(String word) {
        // A null word gives the bare search page; Uri.encode escapes spaces and non-ASCII
        // characters.
        return BAIKE_SEARCH_URL + Uri.encode(word == null ? "" : word);
    }

    /** The online dictionary page for {@code word}. */
    public static String generateIcibaSearchUrl(String word) {
        return ICIBA_SEARCH_URL + Uri.encode(word == null ? "" : word);
    }
}
