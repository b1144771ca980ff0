package com.torbedor.iReader.read.ui;

/** Reader-side helper of the book browser screen. The reader keeps a field of this type; no member of it is used yet. */
public class BookBrowserHelper {
}
