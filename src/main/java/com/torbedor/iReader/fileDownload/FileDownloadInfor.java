/*
 * Record of one downloadable file that FileDownloadManager stores by path and FileDownload wraps:
 * a fixed type and name, plus a DOWNLOAD_INFO whose status and sizes the manager's download thread
 * changes.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/**
 * One file the user can download (a skin, a font, a plugin) with its download state
 * ({@link #mDownload_INFO}), as {@link FileDownloadManager} keeps it.
 */
public class FileDownloadInfor {

    /** Type of a skin; a finished skin download is unpacked (see FileDownloadManager). */
    public static final int TYPE_SKIN = 2;

    public final int mType;
    /** Name shown to the user; a skin's name. */
    public final String mShowName;
    /**
     * Not final; download() takes this object once at its start and works on that same object
     * until it ends.
     */
    public DOWNLOAD_INFO mDownload_INFO;

    /**
     * The values after the show name (version, icon, description, version name, checksum,
     * package, size, file name, auto-install, extra data, category, tag) describe the file for
     * lists that show them; this build keeps none of them.
     *
     * @param type        {@link #TYPE_SKIN} or another file type
     * @param filePathName where the file is downloaded to
     * @param fileURL     where the file is downloaded from
     * @param showName    name shown to the user
     */
    public FileDownloadInfor(int type, String filePathName, int version, String fileURL, String iconUrl,
                             String showName, String description, String versionName, String md5,
                             String packageName, double size, String fileName, boolean autoInstall,
                             String extra, String category, String tag) {
        mType = type;
        mShowName = showName;
        // A new DOWNLOAD_INFO starts with whatever status its constructor gives. Only the path and
        // URL are copied in, and the path is the key the manager stores this record under.
        mDownload_INFO = new DOWNLOAD_INFO();
        mDownload_INFO.filePathName = filePathName;
        mDownload_INFO.fileURL = fileURL;
    }
}
