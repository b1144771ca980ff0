/*
 * Writes a version string into SPHelper under a key built from a fixed prefix and the record type,
 * so each type keeps its own last written value.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Stores a version string per record type (the shelf writes type 2 once the first start of a
 * version is done).
 */
public final class VersionRecorder {

    static final String KEY_PREFIX = "version_record_";

    private VersionRecorder() {
    }

    public static void saveVersion(int type, String version) {
        // Example: type 2 with version "1.0" is stored under version_record_2, and saving type 2
        // again replaces it.
        SPHelper.getInstance().setString(KEY_PREFIX + type, version);
    }
}
