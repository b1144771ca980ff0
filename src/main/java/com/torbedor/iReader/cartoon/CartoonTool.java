/*
 * Tells a cartoon book apart by the sign of its downtotalsize value: zero and positive values
 * count as other books.
 */
package com.torbedor.iReader.cartoon;

/**
 * Cartoon books keep a negative marker in the booklist column downtotalsize instead of a size.
 */
public final class CartoonTool {

    private CartoonTool() {
    }

    public static boolean isCartoonBook(int downTotalSize) {
        return downTotalSize < 0;
    }
}
