package com.torbedor.net;

/**
 * Receives the events of an {@link HttpPostTask} on the main thread, with the same codes as
 * {@link HttpEventListener2}.
 */
public interface HttpCallback {

    void onHttpEvent(int msgType, Object msgObj);
}
