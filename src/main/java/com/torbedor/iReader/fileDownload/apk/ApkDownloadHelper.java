package com.torbedor.iReader.fileDownload.apk;

/**
 * Downloads of APK files (app updates, recommended apps). The APK download tasks come in a later
 * issue; until then there is no download to resume or check.
 */
public final class ApkDownloadHelper {

    private ApkDownloadHelper() {
    }

    /** Resumes the APK downloads interrupted by the last exit (none exist yet). */
    public static void resumeDownloads() {
    }

    /** Checks finished APK downloads, e.g. to offer installing them (none exist yet). */
    public static void checkDownloads() {
    }
}
