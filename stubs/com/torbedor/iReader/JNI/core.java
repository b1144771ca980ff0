// A plain stand-in for the app's native layout and rendering engine (its static helpers): no
// registry serves the engine, so these are done in Java. Positions are "chapter:offset" strings
// (offset in characters of the chapter's text; "chapter:offset:e" counts from the chapter's end).
package com.torbedor.iReader.JNI;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

public class core {

    private static Transliterator hanToLatin;
    private static Transliterator toTraditional;
    private static Transliterator toSimplified;

    static int minMoveDistance;
    static String informationTime = "";
    static float informationPower = 1f;
    static String dictPath;
    static long memTime;
    static long phoneTime;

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

    /**
     * Mode 1 turns simplified Chinese into traditional, any other mode traditional into
     * simplified. Before Android 10 (no transliterator) the text is returned as it is.
     */
    public static synchronized String convertStrFanJian(String text, int mode) {
        if (text == null || Build.VERSION.SDK_INT < 29) {
            return text;
        }
        if (mode == 1) {
            if (toTraditional == null) {
                toTraditional = Transliterator.getInstance("Hans-Hant");
            }
            return toTraditional.transliterate(text);
        }
        if (toSimplified == null) {
            toSimplified = Transliterator.getInstance("Hant-Hans");
        }
        return toSimplified.transliterate(text);
    }

    /** The position of {@code offset} characters into chapter {@code chapIndex} (0-based). */
    public static String createPosition(int chapIndex, int offset, boolean fromEnd) {
        return Math.max(0, chapIndex) + ":" + Math.max(0, offset) + (fromEnd ? ":e" : "");
    }

    /** The chapter index of a position; 0 for a position that cannot be read. */
    public static int getPositionChapIndex(String position) {
        int[] p = parsePosition(position);
        return p == null ? 0 : p[0];
    }

    /**
     * Below 0, 0 or above 0 as position {@code a} lies before, on or after {@code b}. A position
     * that cannot be read comes before every other one.
     */
    public static int comparePosition(String a, String b) {
        int[] pa = parsePosition(a);
        int[] pb = parsePosition(b);
        if (pa == null || pb == null) {
            return (pa == null ? 0 : 1) - (pb == null ? 0 : 1);
        }
        if (pa[0] != pb[0]) {
            return pa[0] < pb[0] ? -1 : 1;
        }
        long ka = pa[2] == 1 ? Integer.MAX_VALUE - (long) pa[1] : pa[1];
        long kb = pb[2] == 1 ? Integer.MAX_VALUE - (long) pb[1] : pb[1];
        return Long.compare(ka, kb);
    }

    /** {chapter, offset, 1 when the offset counts from the chapter's end}, or null. */
    public static int[] parsePosition(String position) {
        if (position == null) {
            return null;
        }
        String[] parts = position.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            int chap = Integer.parseInt(parts[0]);
            int offset = Integer.parseInt(parts[1]);
            if (chap < 0 || offset < 0) {
                return null;
            }
            return new int[]{chap, offset, parts.length > 2 && "e".equals(parts[2]) ? 1 : 0};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The distance in pixels a touch must move before it counts as a drag. */
    public static void setMinMoveDistance(int distance) {
        minMoveDistance = distance;
    }

    /** The clock text the info bar shows. */
    public static void setInformationTimeStatic(String time) {
        informationTime = time == null ? "" : time;
    }

    /** The battery level (0 to 1) the info bar shows. */
    public static void setInformationPowerStatic(float power) {
        informationPower = power;
    }

    public static void setDictPath(String path) {
        dictPath = path;
    }

    /** The server time (seconds, as text) the DRM checks use; 0 when it is a number, else 1. */
    public static int setMemTime(String timeStamp) {
        try {
            memTime = Long.parseLong(timeStamp.trim());
            return 0;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** The phone's time (seconds) the DRM checks use; 0 when it is set, 1 when it is negative. */
    public static int setPhoneCurtTime(long seconds) {
        if (seconds < 0) {
            return 1;
        }
        phoneTime = seconds;
        return 0;
    }

    /**
     * The version of a serialized epub's public resources. This engine keeps none in the file, so
     * every file is at version 0.
     */
    public static int getSerialEpubPubResVersion(String filePath) {
        return 0;
    }
}
