/*
 * Registry of running downloads and their pause flags, held in two concurrent maps keyed by file
 * path; a path counts as downloading only when it is registered and not paused. remove clears both
 * maps, and Download.finish calls it.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.core.download.Download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The book downloads in progress, by file path. Tapping a downloading book pauses it, tapping a
 * paused one resumes it.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Map<String, Boolean> paused = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public Download getDownload(String filePath) {
        return filePath == null ? null : downloads.get(filePath);
    }

    public boolean isDownloading(String filePath) {
        // An unknown path or a paused one gives false.
        return filePath != null && downloads.containsKey(filePath) && !paused.containsKey(filePath);
    }

    /** Pauses a running download or resumes a paused one. */
    public void toggleDownload(String filePath) {
        // A path that is not registered cannot be paused.
        if (filePath == null || !downloads.containsKey(filePath)) {
            return;
        }
        // remove returns null when the path was not paused, so a running download becomes paused
        // and a paused one runs again; two taps restore the first state.
        if (paused.remove(filePath) == null) {
            paused.put(filePath, Boolean.TRUE);
        }
    }

    /** Registers a download (called by the downloader when it starts one). */
    public Download add(String filePath) {
        Download download = new Download(filePath);
        // A second add for the same path replaces the listed Download, and the path's pause flag
        // is left as it was.
        downloads.put(filePath, download);
        return download;
    }

    public void remove(String filePath) {
        if (filePath != null) {
            downloads.remove(filePath);
            paused.remove(filePath);
        }
    }

    /**
     * Volatile flag shared across threads; nothing here clears it after it is read.
     */
    private volatile boolean pendingFinish;

    /** True when the reader should close as it comes back (a download asked for it). */
    public boolean hasPendingFinish() {
        return pendingFinish;
    }

    public void setPendingFinish(boolean pendingFinish) {
        this.pendingFinish = pendingFinish;
    }
}
