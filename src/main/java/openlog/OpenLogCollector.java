/*
 * Keeps a bounded list of open-log entries, newest last, and forwards each entry to BEvent as an
 * event. add() locks the single instance, so the list and its size cap stay consistent across
 * threads; past MAX_ENTRIES the oldest entry is dropped.
 */
package openlog;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the problems met while a book is already open (a chapter that fails to load or to be
 * authorised). Each entry is recorded as the behaviour event {@link #EVENT} and kept, the newest
 * {@link #MAX_ENTRIES}, for the diagnosis of the session.
 */
public class OpenLogCollector {

    public static final String EVENT = "open_log";
    static final int MAX_ENTRIES = 20;

    private static final OpenLogCollector INSTANCE = new OpenLogCollector();

    private final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

    private OpenLogCollector() {
    }

    public static OpenLogCollector getInstance() {
        return INSTANCE;
    }

    public synchronized void add(Map<String, String> entry) {
        if (entry == null) {
            return;
        }
        // A copy is kept, so later changes to the caller's map do not alter the stored entry; the
        // event gets the caller's own map.
        entries.add(new LinkedHashMap<String, String>(entry));
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        BEvent.event(EVENT, entry);
    }
}
