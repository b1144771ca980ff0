/*
 * Wraps another RecyclerView scroll listener and forwards each callback only if its flag, fixed at
 * construction, is on. A null target makes both callbacks do nothing. Registering it in place of
 * the target lets a caller receive just one kind of event.
 */
package com.torbedor.iReader.ui.view.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Passes a RecyclerView's scroll events on to another listener, each kind only if enabled:
 * onScrolled when forwardScrolled is set, onScrollStateChanged when forwardStateChanged is set.
 */
public class ScrollListenerWrapper extends RecyclerView.OnScrollListener {

    private final boolean forwardScrolled;
    private final boolean forwardStateChanged;
    private final RecyclerView.OnScrollListener listener;

    public ScrollListenerWrapper(boolean forwardScrolled, boolean forwardStateChanged,
                                 RecyclerView.OnScrollListener listener) {
        this.forwardScrolled = forwardScrolled;
        this.forwardStateChanged = forwardStateChanged;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Both the flag and a non-null target are needed; an event that fails either check is
        // dropped, not queued.
        if (forwardStateChanged && listener != null) {
            listener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (forwardScrolled && listener != null) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }
}
