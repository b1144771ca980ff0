/*
 * Plain mutable state for one transferred file; mUploadSize set against mTotalSize tells how much
 * has arrived, and a new item starts as waiting.
 */
package com.torbedor.iReader.local.fileindex;

/**
 * One file of the Wi-Fi transfer list: where it is written, how much of it has arrived and its
 * state. Status 4 is failed and 5 succeeded (as the list shows them); 0 waits, 3 is receiving.
 */
public class FileIndexItem {

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_UPLOADING = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_SUCCEEDED = 5;

    public String mFileName;
    public String mFilePath;
    public long mUploadSize;
    public long mTotalSize;
    public int mUploadStatus = STATUS_WAITING;
}
