/*
 * Converts names with one ICU Transliterator that is built lazily and shared by the whole process;
 * getPinYinWords does the conversion and getPinYin removes the spaces from its result.
 */
package com.torbedor.iReader.bookshelf.search;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Pinyin of book names, used to sort and search local books. Chinese characters are spelled in
 * Latin letters by the platform's ICU transliterator; other characters are kept.
 */
public final class SearchLocalBookUtil {

    /**
     * Built on first use by the synchronized translit and reused after that.
     */
    private static Transliterator transliterator;

    private SearchLocalBookUtil() {
    }

    /** Full pinyin, lower case, without spaces ("西游记" gives "xiyouji"). */
    public static String getPinYin(String text) {
        return getPinYinWords(text).replace(" ", "");
    }

    /** Pinyin with one word per character, separated by spaces ("xi you ji"). */
    public static String getPinYinWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String latin;
        try {
            latin = translit().transliterate(text);
        } catch (RuntimeException e) {
            latin = text;
        }
        // Latin-ASCII has already removed tone marks, so only case and outer spaces are left to
        // normalise.
        return latin.toLowerCase(Locale.ROOT).trim();
    }

    private static synchronized Transliterator translit() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }
}
