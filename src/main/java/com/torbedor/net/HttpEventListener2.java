/*
 * One callback per channel event, giving the event source, a numeric type and a payload object
 * that depends on the type.
 */
package com.torbedor.net;

/**
 * Receives the events of an {@link HttpChannel} on the main thread: 0 fail, 4 receive progress
 * ({@link RecvEvent}), 5 success, 7 file info ({@link FileEvent}), 11 error status
 * ({@link ErrStatusEvent}).
 */
public interface HttpEventListener2 {

    void onHttpEvent(HttpEvent event, int msgType, Object msgObj);
}
