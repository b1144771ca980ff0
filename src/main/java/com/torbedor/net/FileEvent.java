package com.torbedor.net;

/**
 * Payload of event 7: the file a download is written to, sent once the response headers arrive.
 */
public class FileEvent {
    /** Last-Modified of the response, in epoch milliseconds (0 when not sent). */
    public long lastModified;
    public String filePathName;
    /** Announced size in bytes, -1 when unknown. */
    public long fileSize;
    /** Bytes already written to the file. */
    public long fileWriteLength;
}
