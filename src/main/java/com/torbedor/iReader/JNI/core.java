package com.torbedor.iReader.JNI;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Entry to the reader engine's helpers. Only the pinyin conversion is needed so far; it is done in
 * Java with the platform's ICU transliterator instead of the native engine.
 */
public class core {

    private static Transliterator hanToLatin;

    /**
     * Pinyin of {@code text}, lower case, without tones or separators: "西游记" gives "xiyouji".
     * Characters that are not Chinese are kept (lower-cased). Before Android 10, where the
     * transliterator is not available, the lower-cased text is returned. Null gives "".
     */
    public static synchronized String getPinYinStr(String text) {
        if (text == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < 29) {
            return text.toLowerCase(Locale.ROOT);
        }
        if (hanToLatin == null) {
            hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String part = new String(Character.toChars(cp));
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                // one syllable per character, so the result has no spaces between them
                part = hanToLatin.transliterate(part).trim();
            } else {
                part = part.toLowerCase(Locale.ROOT);
            }
            sb.append(part);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
