/*
 * end() records one fixed behaviour event through BEvent when the reader closes, marking where the
 * reading session ends.
 */
package trace;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/** Marks in the behaviour events where a reading session ends (the reader is closed). */
public final class ReadTrace {

    public static final String EVENT_END = "read_trace_end";

    private ReadTrace() {
    }

    public static void end() {
        BEvent.event(EVENT_END);
    }
}
