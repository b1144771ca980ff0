package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Behaviour events about books.
 */
public final class BehaviorHelper {

    private BehaviorHelper() {
    }

    /** Records a click on a book: resource type "book", its id and its name. */
    public static void reportBookClick(String bookName, Object bookId) {
        BehaviorLogger.logClick("book", bookId == null ? null : String.valueOf(bookId), bookName, null, null, null);
    }
}
