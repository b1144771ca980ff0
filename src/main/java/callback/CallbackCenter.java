/*
 * Holds listener lists per event name in a static ConcurrentHashMap; send looks up the list and
 * calls each listener in registration order on the sending thread.
 */
package callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes events between screens that do not know each other: a listener registers under an
 * event name and is called with the data each time that event is sent.
 */
public final class CallbackCenter {

    /** Called with an event's name and data. */
    public interface Listener {
        void onCallback(String event, Object data);
    }

    private static final Map<String, List<Listener>> LISTENERS = new ConcurrentHashMap<>();

    private CallbackCenter() {
    }

    public static void register(String event, Listener listener) {
        List<Listener> list = LISTENERS.get(event);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            LISTENERS.put(event, list);
        }
        // A listener registered twice under one name is kept once, so it is called once per send.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public static void unregister(String event, Listener listener) {
        List<Listener> list = LISTENERS.get(event);
        if (list != null) {
            // Removing the last listener leaves an empty list under the name, and send then calls
            // nothing.
            list.remove(listener);
        }
    }

    /** Calls every listener registered under {@code event} with {@code data}. */
    public static void send(String event, Object data) {
        List<Listener> list = LISTENERS.get(event);
        if (list == null) {
            return;
        }
        // The loop runs over a copy, so a listener may unregister itself or others during the call
        // without changing this round.
        for (Listener listener : new ArrayList<>(list)) {
            listener.onCallback(event, data);
        }
    }
}
