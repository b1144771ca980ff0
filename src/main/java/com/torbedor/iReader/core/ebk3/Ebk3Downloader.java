/*
 * Set of file paths that ChapDownload_Block marks from start until its worker ends; started and
 * stopped are package-private, so only code in this package changes it.
 */
package com.torbedor.iReader.core.ebk3;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Downloads of chapter-packed (ebk3) books: the files being fetched.
 */
public class Ebk3Downloader {

    private static final Ebk3Downloader INSTANCE = new Ebk3Downloader();

    /**
     * Copy-on-write, because the mark is added on the caller's thread and removed on worker
     * threads.
     */
    private final Set<String> running = new CopyOnWriteArraySet<>();

    private Ebk3Downloader() {
    }

    public static Ebk3Downloader getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String filePath) {
        return filePath != null && running.contains(filePath);
    }

    void started(String filePath) {
        running.add(filePath);
    }

    void stopped(String filePath) {
        running.remove(filePath);
    }
}
