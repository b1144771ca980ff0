/*
 * One shared instance holds a bounded list of lines. Every method that touches the list or the
 * date format locks the instance, because SimpleDateFormat must not be used by several threads at
 * once.
 */
package logger;

import openlog.OpenLogCollector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trail of the chapter-fee and DRM steps of the open book ("chapFee,step,bookId=..,chapter=..").
 * {@link #log} appends a timed line, {@link #start}/{@link #reset}/{@link #clear} begin a new
 * trail, and {@link #report} attaches the trail to a failure report and hands it to the
 * {@link OpenLogCollector}. The newest {@link #MAX_LINES} lines are kept.
 */
public class DebugLogger {

    static final int MAX_LINES = 30;
    /** The report parameter the trail is put under. */
    public static final String KEY_TRAIL = "debug_log";

    private static final DebugLogger INSTANCE = new DebugLogger();

    private final List<String> lines = new ArrayList<String>();
    /**
     * Locale.US keeps the digits and separators the same whatever the device language is.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private long startTime;

    private DebugLogger() {
    }

    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    /** Begins a new trail timed from now. */
    public synchronized void start() {
        lines.clear();
        startTime = System.currentTimeMillis();
    }

    /** Drops the trail and its start time. */
    public synchronized void reset() {
        lines.clear();
        startTime = 0;
    }

    /** Drops the lines of the trail, keeping its start time. */
    public synchronized void clear() {
        lines.clear();
    }

    public synchronized void log(String line) {
        long now = System.currentTimeMillis();
        String time = format.format(new Date(now));
        // When a start time is set, each line also carries the milliseconds since start: a line
        // logged 1250 ms after start gets "HH:mm:ss.SSS+1250" before its text. After reset, or
        // before any start, there is no suffix.
        if (startTime > 0) {
            time += "+" + (now - startTime);
        }
        lines.add(time + " " + line);
        // Adding one line and then dropping the first keeps at most 30 lines, always the newest.
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    /** Puts the trail under {@link #KEY_TRAIL} into {@code params} and adds them to the open log. */
    public void report(Map<String, String> params) {
        StringBuilder trail = new StringBuilder();
        // Copies the lines under the lock, then fills params and calls the collector outside it.
        // An existing debug_log entry in params is overwritten, and params must accept new
        // entries.
        synchronized (this) {
            for (String line : lines) {
                if (trail.length() > 0) {
                    trail.append('\n');
                }
                trail.append(line);
            }
        }
        params.put(KEY_TRAIL, trail.toString());
        OpenLogCollector.getInstance().add(params);
    }
}
