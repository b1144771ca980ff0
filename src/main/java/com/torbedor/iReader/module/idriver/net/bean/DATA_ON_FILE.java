/*
 * Plain data holder that describes a download's target file once the headers arrive;
 * fileWriteLength shows how much is already on disk.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Payload of event 7 for plugins: the file a download is written to, sent once the response
 * headers arrive.
 */
public class DATA_ON_FILE {
    /** Last-Modified of the response, in epoch milliseconds (0 when not sent). */
    public long lastModified;
    /**
     * Full path of the file the download writes into.
     */
    public String filePathName;
    /** Announced size in bytes, -1 when unknown. */
    public long fileSize;
    /** Bytes already written to the file. */
    public long fileWriteLength;
}
