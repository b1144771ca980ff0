package com.torbedor.iReader.core.download;

/**
 * Owner of the running download tasks, so they can be paused together (the shelf pauses them on
 * every back press). The download tasks come in a later issue; until then there is nothing to
 * pause.
 */
public final class DownloadTaskManager {

    private static final DownloadTaskManager INSTANCE = new DownloadTaskManager();

    private DownloadTaskManager() {
    }

    public static DownloadTaskManager getInstance() {
        return INSTANCE;
    }

    /** Pauses every running download (none exist in this build yet). */
    public void pauseAll() {
    }
}
