/*
 * Progress counters of one chapter-by-chapter download, updated by Ebk3Manager as chapters are
 * skipped, fetched or failed.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * How far a chapter-by-chapter download of a book has come.
 */
public class Ebk3DownloadInfo {

    public int bookId;

    /** The book's file. */
    public String bookFile;

    /** First and last chapter to fetch (1-based, included). */
    public int startChapter;
    public int endChapter;

    /** Chapters fetched, and chapters that failed. */
    public int done;
    public int failed;

    public int getTotal() {
        // Chapters 3 to 10 give 8; an end below the start gives 0 rather than a negative count.
        return Math.max(0, endChapter - startChapter + 1);
    }
}
