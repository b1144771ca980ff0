/*
 * Plain data holder for one chapter pack to pay for. The range runs from startIndex to endIndex
 * with both ends included, so 4 to 6 is three chapters.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * A pack of chapters to pay for at once: the book and the chapter range, with the chapters the
 * user already owns ({@link #assetInfo}).
 */
public class ChapPackFeeInfo {

    public int bookId;

    public String bookName;

    /** First chapter of the pack (1-based). */
    public int startIndex;

    /** Last chapter of the pack (1-based, included). */
    public int endIndex;

    /** Owned chapter ranges "begin-end", separated by commas, e.g. "3-5,8-9". */
    public String assetInfo;
}
