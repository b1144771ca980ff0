/*
 * Two callbacks, one per upload outcome, each returning whether the listener handled it; BEvent
 * calls them after releasing the topic's upload slot.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * Told by BEvent how an upload of a queue's cached events ended. The cached events stay in the
 * queue's cache file unless {@link #onUploadSuccess} removes them; the returned flag only says
 * whether the listener dealt with the outcome.
 */
public interface UploadListener {

    boolean onUploadFail();

    boolean onUploadSuccess();
}
