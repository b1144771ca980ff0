/*
 * No-op base, so a task always has a listener and subclasses override only the events they need.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Callbacks of a {@link ChapDownload_Block}, called on the main thread.
 */
public class ChapDownloadListener {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFail() {
    }
}
