/*
 * Passes messages to android.util.Log under a default tag or a given one, and logs startup timing
 * marks. Two pieces of static state change the output: a flag that, once set, adds the caller's
 * stack to every E(tag, msg), and the uptime of the last time mark.
 */
package com.torbedor.iReader.tools;

import android.os.SystemClock;
import android.util.Log;

/**
 * Thin logging front over {@link android.util.Log}, plus startup timing marks.
 */
public final class LOG {

    private static final String DEFAULT_TAG = "iReader";
    private static final String TIME_TAG = "iReader_time";

    /**
     * volatile so that setting the flag on one thread is seen by E calls on other threads. Nothing
     * here ever sets it back to false.
     */
    private static volatile boolean errMonitor = false;
    /**
     * Only read and written inside the synchronized time method. Zero means no mark has been
     * logged yet.
     */
    private static long lastTime = 0;

    private LOG() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null" before it is passed to Log.
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Logs an error. Once {@link #enableErrMonitor()} was called the caller's stack is logged too.
     */
    public static void E(String tag, String msg) {
        if (errMonitor) {
            // The Throwable is created only to capture the current stack, so the log shows where E
            // was called.
            Log.e(tag, String.valueOf(msg), new Throwable("error monitor"));
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Turns on error monitoring: from now on every {@link #E} also logs where it was called from.
     */
    public static void enableErrMonitor() {
        errMonitor = true;
    }

    /**
     * Logs a timing mark: the uptime and the milliseconds since the previous mark.
     */
    public static synchronized void time(String mark) {
        long now = SystemClock.uptimeMillis();
        // The first mark logs +0. Marks at uptime 1200 and then 1500 log "+300 ms" for the second.
        long delta = lastTime == 0 ? 0 : now - lastTime;
        lastTime = now;
        Log.i(TIME_TAG, mark + " at " + now + " ms (+" + delta + " ms)");
    }

    /** Logs a caught exception with its stack trace. */
    public static void e(Throwable e) {
        // The exception's toString() serves as the message, so both its class and its text appear.
        Log.e(DEFAULT_TAG, String.valueOf(e), e);
    }

    /** Logs an error message with the exception's stack trace. */
    public static void e(String msg, Throwable e) {
        Log.e(DEFAULT_TAG, String.valueOf(msg), e);
    }

    /** Logs an error message under {@code tag} with the exception's stack trace. */
    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
