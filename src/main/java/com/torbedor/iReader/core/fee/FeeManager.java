/*
 * Tracks fee HTTP requests that are under way in one shared list, guarded by the instance lock.
 * Callers add a request when it starts and remove it when it ends. cancelPending then stops every
 * one still held when the page is left.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

/**
 * The fee requests (order, fee page info) under way, so they can be dropped at once when the
 * reader leaves the page they were for.
 */
public class FeeManager {

    private static final FeeManager INSTANCE = new FeeManager();

    private final ArrayList<HttpChannel> pending = new ArrayList<HttpChannel>();

    public static FeeManager getInstance() {
        return INSTANCE;
    }

    /** Keeps {@code request} until it is done or cancelled. */
    public synchronized void add(HttpChannel request) {
        // Null and a request already held are skipped, so the list holds each request once.
        if (request != null && !pending.contains(request)) {
            pending.add(request);
        }
    }

    /** {@code request} is done. */
    public synchronized void remove(HttpChannel request) {
        pending.remove(request);
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /** Cancels every request under way. */
    public synchronized void cancelPending() {
        for (HttpChannel request : pending) {
            // Every held request is cancelled first, then the whole list is emptied in one step
            // rather than removing requests one by one.
            request.cancel();
        }
        pending.clear();
    }
}
