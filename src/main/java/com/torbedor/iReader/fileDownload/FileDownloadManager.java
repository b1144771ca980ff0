package com.torbedor.iReader.fileDownload;

/**
 * Keeps the file downloads (books, fonts, themes) and their records. The download records come in
 * a later issue; until then there is no record to check.
 */
public final class FileDownloadManager {

    private static final FileDownloadManager INSTANCE = new FileDownloadManager();

    private FileDownloadManager() {
    }

    public static FileDownloadManager getInstance() {
        return INSTANCE;
    }

    /** Deletes the records of downloaded books whose file is gone (no records exist yet). */
    public void checkBookAndDeleteRecord() {
    }
}
