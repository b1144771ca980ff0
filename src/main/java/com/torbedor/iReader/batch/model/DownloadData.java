/*
 * Holds one chapter file found on disk, in final fields, as the download-detail presenter builds
 * it for the fragment's list and passes it back for deletion.
 */
package com.torbedor.iReader.batch.model;

/** One downloaded chapter of a book: its number, shown name, file and size on disk. */
public class DownloadData {
    public final int chapterId;
    public final String name;
    public final String path;
    public final long size;

    public DownloadData(int chapterId, String name, String path, long size) {
        this.chapterId = chapterId;
        this.name = name;
        this.path = path;
        this.size = size;
    }
}
