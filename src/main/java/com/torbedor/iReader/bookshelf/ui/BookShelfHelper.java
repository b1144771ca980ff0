package com.torbedor.iReader.bookshelf.ui;

/**
 * Helper object of the shelf screen; the screen holds one but uses no member of it yet.
 */
public class BookShelfHelper {
}
