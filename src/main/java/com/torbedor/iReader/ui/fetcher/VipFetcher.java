/*
 * Adds nothing to VipChapterFetcher: it only passes the callback to the parent constructor, so all
 * request and answer handling lives there.
 */
package com.torbedor.iReader.ui.fetcher;

/**
 * The reader's fetcher of a chapter's VIP state: {@link #fetchChapter(String, String)} with the
 * book id and the chapter asks the book read endpoint and answers {@link VipChapterCallback}
 * (inherited from {@link VipChapterFetcher}, which does the request).
 */
public class VipFetcher extends VipChapterFetcher {

    public VipFetcher(VipChapterCallback callback) {
        super(callback);
    }
}
