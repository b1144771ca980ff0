/*
 * Static entry points that forward to ApkDownloadHandler and keep no state of their own;
 * DownloadReceiver calls resumeDownloads on connectivity changes.
 */
package com.torbedor.iReader.fileDownload.apk;

/**
 * Downloads of APK files (app updates, recommended apps), which {@link ApkDownloadHandler} keeps.
 */
public final class ApkDownloadHelper {

    private ApkDownloadHelper() {
    }

    /** Starts again the APK downloads that failed (at the start and when the network returns). */
    public static void resumeDownloads() {
        ApkDownloadHandler.resume();
    }

    /** Deletes the APK files whose download was cut off (see {@link ApkDownloadHandler#check}). */
    public static void checkDownloads() {
        ApkDownloadHandler.check();
    }
}
