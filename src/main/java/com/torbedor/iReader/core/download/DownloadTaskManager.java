/*
 * Singleton that pauses both kinds of download in one call.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

/**
 * Pauses the running download tasks together (the shelf pauses them on every back press): the
 * books' chapter downloads ({@link Ebk3Manager}) and the file downloads ({@link FileDownloadManager}).
 */
public final class DownloadTaskManager {

    private static final DownloadTaskManager INSTANCE = new DownloadTaskManager();

    private DownloadTaskManager() {
    }

    public static DownloadTaskManager getInstance() {
        return INSTANCE;
    }

    /** Pauses every running download; each starts again when the user asks for it. */
    public void pauseAll() {
        // Ebk3Manager stops each chapter download but keeps it as ended, so contains stays true,
        // and a later download call for the same file starts a fresh task that skips chapters
        // already on disk.
        Ebk3Manager.getInstance().cancelAll();
        FileDownloadManager.getInstance().pauseAll();
    }
}
