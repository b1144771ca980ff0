/*
 * Two plain ints that are compared with the status constants below; a new instance starts at
 * STATUS_NONE with progress 0.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * Download state of a shelf book: status 0 means nothing is going on; progress is 0-100.
 */
public class BookItemState {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;

    public int status;
    public int progress;
}
