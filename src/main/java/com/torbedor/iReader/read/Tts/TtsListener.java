/*
 * Callbacks TtsController sends to the reader: entry into and exit from read-aloud, status
 * changes, automatic mode fallbacks, timer changes and window requests. All methods are empty, so
 * a subclass overrides only those it needs.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/**
 * What the read-aloud tells the reader: entering and leaving read-aloud, its status, its mode and
 * timer, and when its window should be shown or the menu hidden.
 */
public abstract class TtsListener {

    /** Read-aloud wants its control window shown (e.g. the page was touched while reading aloud). */
    public void onRequestShowWindow() {
    }

    public void onHideMenu() {
    }

    /** Read-aloud began: the reader stops its own timers. */
    public void onTtsEnter() {
    }

    /** Read-aloud ended. */
    public void onTtsExit() {
    }

    /**
     * Sent only when the status really changes and notifications are on, or on every refreshState
     * call.
     */
    public void onStatusChanged(TTSStatus status) {
    }

    /** The engine changed by itself (0 local, 1 online), e.g. an online voice without network. */
    public void onModeChanged(int mode) {
    }

    /** The stop timer changed (its position in the timer list; 0 none). */
    public void onTimeoutChanged(int position) {
    }
}
