package com.torbedor.iReader.core.drm;

/**
 * Receives the server time stamp a DRM book's chapter keys are checked against.
 */
public abstract class TimeStampCallback {

    /** The server's time stamp (seconds, as text). */
    public abstract void onComplete(String timeStamp);

    /** The request failed; {@code error} says why. */
    public abstract void onError(String error);
}
