/*
 * Abstract end-of-download callback; Ebk3Manager calls it right after Ebk3Listener.onFinish.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Told when a chapter-by-chapter book download ends ({@code success}: every chapter came).
 */
public abstract class Ebk3DownloadListener {

    public abstract void onEventProgress(Ebk3DownloadInfo info, boolean success);
}
