/*
 * Map from file path to the joined pinyin of the book name, held in a ConcurrentHashMap so books
 * can be added and removed from any thread.
 */
package com.torbedor.iReader.bookshelf.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory index of the local books' search keys (file path to pinyin of the name), so shelf
 * search does not recompute pinyin. Deleted books are removed from it.
 */
public class SearchIndex {

    private static final SearchIndex INSTANCE = new SearchIndex();

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    private SearchIndex() {
    }

    public static SearchIndex getInstance() {
        return INSTANCE;
    }

    public void addBook(String path, String name) {
        // Null paths are ignored because ConcurrentHashMap rejects null keys; adding the same path
        // again replaces its entry.
        if (path != null) {
            keys.put(path, SearchLocalBookUtil.getPinYin(name));
        }
    }

    public void removeBook(String path) {
        if (path != null) {
            keys.remove(path);
        }
    }
}
