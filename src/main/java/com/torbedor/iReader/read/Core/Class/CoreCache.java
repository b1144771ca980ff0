/*
 * Process-wide holder for one path string, shared by everyone who reads or writes it; both
 * accessors synchronize on the single instance, so a reader always sees a whole update.
 */
package com.torbedor.iReader.read.Core.Class;

/**
 * Remembers the path of the book the layout core has open ("" when none), so a second open of the
 * same file can be told apart from a new one.
 */
public class CoreCache {

    private static final CoreCache INSTANCE = new CoreCache();

    private String path = "";

    public static CoreCache getInstance() {
        return INSTANCE;
    }

    public synchronized void setPath(String path) {
        // Null is stored as the empty string, so getPath() never returns null.
        this.path = path == null ? "" : path;
    }

    public synchronized String getPath() {
        return path;
    }
}
