/*
 * Process-wide set of package names that markInstalled fills; it lives in memory only, so it is
 * empty again in a new process.
 */
package com.torbedor.iReader.fileDownload;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages installed on the device while the app runs (reported by ApkReceiver), so a finished
 * download of one of them is known to be installed.
 */
public final class InstalledPackageTracker {

    private static final Set<String> INSTALLED = Collections.synchronizedSet(new HashSet<String>());

    private InstalledPackageTracker() {
    }

    /** Records that {@code packageName} was installed. */
    public static void markInstalled(String packageName) {
        // Null and empty names are ignored, and adding a name twice keeps one entry.
        if (packageName != null && packageName.length() > 0) {
            INSTALLED.add(packageName);
        }
    }
}
