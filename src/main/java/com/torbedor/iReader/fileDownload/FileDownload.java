/*
 * Thin view over a FileDownloadInfor that FileDownloadManager.getTask makes on each call; it holds
 * the record itself, so its answers follow the record's live download state.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/**
 * A download task of {@link FileDownloadManager}: the record of one file (a plugin, a font, a
 * skin) seen as the task that fetches it.
 */
public class FileDownload {

    public final FileDownloadInfor mInfor;

    public FileDownload(FileDownloadInfor infor) {
        mInfor = infor;
    }

    /** Where the file is downloaded to. */
    public String getFilePath() {
        return mInfor.mDownload_INFO.filePathName;
    }

    /** True while the file is being downloaded. */
    public boolean isDownloading() {
        return mInfor.mDownload_INFO.downloadStatus == DOWNLOAD_INFO.STATUS_DOWNLOADING;
    }
}
