package com.torbedor.iReader.core.ebk3;

/**
 * Follows the chapter-by-chapter downloads of books (e.g. the shelf's progress).
 */
public interface Ebk3Listener {

    /** One more chapter of the download came or failed. */
    void onProgress(Ebk3DownloadInfo info);

    /** The download ended. */
    void onFinish(Ebk3DownloadInfo info, boolean success);
}
