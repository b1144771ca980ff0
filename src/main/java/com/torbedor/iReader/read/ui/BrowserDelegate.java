package com.torbedor.iReader.read.ui;

/** Delegate of the book browser screen. The reader keeps a field of this type; no member of it is used yet. */
public class BrowserDelegate {
}
