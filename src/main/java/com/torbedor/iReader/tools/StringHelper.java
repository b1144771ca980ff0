package com.torbedor.iReader.tools;

/** String checks. */
public final class StringHelper {

    private StringHelper() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
