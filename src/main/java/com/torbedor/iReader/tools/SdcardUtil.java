/*
 * Reports whether shared external storage can be read and written.
 */
package com.torbedor.iReader.tools;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class SdcardUtil {

    private SdcardUtil() {
    }

    /** True when the shared external storage is mounted for reading and writing. */
    public static boolean hasSdcard() {
        // Storage mounted read-only, MEDIA_MOUNTED_READ_ONLY, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
