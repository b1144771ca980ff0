/*
 * Handle for one running download, registered in the ebk3 DownloadManager by its path; finish
 * marks it done and unregisters it.
 */
package com.torbedor.iReader.core.download;

/**
 * One running file download (see core.ebk3.DownloadManager).
 */
public class Download {

    private final String filePath;
    /**
     * Volatile, so a thread polling isFinished sees the flag that finish sets on another thread.
     */
    private volatile boolean finished;

    public Download(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Marks the download as done; the manager forgets it. */
    public void finish() {
        // Set before the removal, so a holder of this object reads it as done once the manager no
        // longer lists it.
        finished = true;
        com.torbedor.iReader.core.ebk3.DownloadManager.getInstance().remove(filePath);
    }
}
