/*
 * Builds the cover address from the PHP base URL with the book id and type as query parameters;
 * both are ints, so nothing in them needs escaping.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.app.URL;

/**
 * Server address of a book's cover image.
 */
public final class CoverUrlHelper {

    private CoverUrlHelper() {
    }

    /** Cover of the book (or audio album) {@code bookId} of {@code type}. */
    public static String getCoverUrl(int type, int bookId) {
        return URL.URL_BASE_PHP + "/zybook/cover?bid=" + bookId + "&type=" + type;
    }
}
