/*
 * A holder of type constants and a range check that cannot be instantiated; isOffice is true for
 * 14 through 22 inclusive, so 22 passes and 23 does not.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * File-type helpers for shelf books.
 */
public final class FileItem {

    /** Book types 14 to 22 are Office documents (doc, docx, xls, xlsx, ppt, pptx, ...). */
    public static final int TYPE_OFFICE_FIRST = 14;
    public static final int TYPE_OFFICE_LAST = 22;

    private FileItem() {
    }

    public static boolean isOffice(int type) {
        return type >= TYPE_OFFICE_FIRST && type <= TYPE_OFFICE_LAST;
    }
}
