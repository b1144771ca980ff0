/*
 * Static concurrent map from book id to cached ad data; clearBook drops the entry of one book.
 */
package com.torbedor.iReader.chapadv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the in-chapter ads fetched per book.
 */
public final class ChapterAdCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private ChapterAdCache() {
    }

    public static void clearBook(String bookId) {
        // ConcurrentHashMap throws on a null key, so a null id is skipped instead.
        if (bookId != null) {
            CACHE.remove(bookId);
        }
    }
}
