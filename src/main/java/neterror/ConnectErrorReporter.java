/*
 * Holds the server-supplied settings for connection error reports in static volatile fields, so a
 * value written by one thread is seen by any thread that reads it later. The setters only store
 * what they are given, with no checks, so a negative delay or size is kept as passed.
 */
package neterror;

/**
 * Settings for reporting connection errors to the server, as the server's config hands them out:
 * whether reporting is on, the delay before a report is sent, where it goes and the largest
 * report in bytes. Nothing in this build records connection errors yet, so nothing is sent.
 */
public final class ConnectErrorReporter {

    private static volatile boolean enabled;
    private static volatile long delay;
    private static volatile String url;
    private static volatile int maxSize;

    private ConnectErrorReporter() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Delay before a report is sent, in milliseconds. */
    public static void setDelay(long delayMillis) {
        delay = delayMillis;
    }

    public static void setUrl(String reportUrl) {
        url = reportUrl;
    }

    /** Largest report, in bytes. */
    public static void setMaxSize(int bytes) {
        maxSize = bytes;
    }
}
