/*
 * Serializable state of a download that travels in a message; its static helpers turn byte counts
 * into a 0 to 1 share and a size text, and work with or without an instance.
 */
package com.torbedor.iReader.core.download;

import java.io.Serializable;

/**
 * State of one file download, as sent to the shelf in a message's data ("downloadInfo").
 */
public class DOWNLOAD_INFO implements Serializable {

    /**
     * A fixed id, so a copy serialized by this class and read back matches it.
     */
    private static final long serialVersionUID = 1L;

    /** Where the file is written. */
    public String filePathName;
    /** 0-100. */
    public int progress;
    public int status;

    /** Download states: not downloaded, downloading, paused, done. */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_DONE = 4;

    /** Where the file is downloaded from. */
    public String fileURL;
    /** One of the STATUS_ values. */
    public int downloadStatus;
    /** Size of the whole file (bytes); 0 while unknown. */
    public long fileTotalSize;
    /** Bytes downloaded so far. */
    public long downloadSize;

    /** Share done, 0 to 1. */
    public double getDownloadProgress() {
        // Works from the byte counts only; the progress field is not read here.
        return createDownloadProgress(fileTotalSize, downloadSize);
    }

    /** Back to not downloaded. */
    public void reset() {
        // Only the counters and downloadStatus are reset; the path, URL, progress and status keep
        // their values.
        downloadStatus = STATUS_NONE;
        downloadSize = 0;
        fileTotalSize = 0;
    }

    /** {@code downloadSize} of {@code fileTotalSize} as 0 to 1; 0 while the size is unknown. */
    public static double createDownloadProgress(long fileTotalSize, long downloadSize) {
        // 50 of 200 bytes gives 0.25; 250 of 200 is clamped to 1.0; a total of 0 or less gives 0,
        // which also avoids dividing by zero.
        return fileTotalSize <= 0 ? 0 : Math.min(1.0, downloadSize / (double) fileTotalSize);
    }

    /** For example "1.2M/3.4M"; empty while the size is unknown. */
    public static String createProgressText(long fileTotalSize, long downloadSize) {
        // Empty rather than a text ending in "/0" while the total is unknown.
        if (fileTotalSize <= 0) {
            return "";
        }
        return com.torbedor.iReader.tools.Util.getFileSizeFormatStr(downloadSize) + "/"
                + com.torbedor.iReader.tools.Util.getFileSizeFormatStr(fileTotalSize);
    }
}
