package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's behaviour-event bus. Every call builds one {@link Record} (type, name, parameters,
 * time) and appends it to an in-memory queue. Uploading the queue and caching it on disk belong to
 * the event manager, which is not part of this build yet; until then the queue keeps the newest
 * {@link #MAX_EVENTS} records.
 */
public final class BEvent {

    /** Oldest records are dropped beyond this many, since nothing drains the queue yet. */
    static final int MAX_EVENTS = 1000;

    private static final List<Record> QUEUE = new ArrayList<>();

    private BEvent() {
    }

    /** One recorded behaviour event. */
    public static final class Record {
        /** "event", "click", "show", "push" or "exit". */
        public final String type;
        /** Event name for {@code event(...)}; the type for the other kinds. */
        public final String name;
        public final Map<String, String> params;
        /** Wall-clock time of the call, in milliseconds. */
        public final long time;

        Record(String type, String name, Map<String, String> params) {
            this.type = type;
            this.name = name;
            this.params = Collections.unmodifiableMap(params);
            this.time = System.currentTimeMillis();
        }
    }

    /** Records a named event without parameters. */
    public static void event(String name) {
        add(new Record("event", name, new HashMap<String, String>()));
    }

    /**
     * Records a named event with a value: a map's entries become the parameters, any other value
     * is stored under "value".
     */
    public static void event(String name, Object value) {
        Map<String, String> params = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                params.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            params.put("value", String.valueOf(value));
        }
        add(new Record("event", name, params));
    }

    /**
     * Records a click. The flag and the extra object are meant for the uploader, which is not in
     * this build; only the parameters are kept.
     */
    public static void clickEvent(Map<String, String> params, boolean flag, Object extra) {
        add(new Record("click", "click", copy(params)));
    }

    /** Records an exposure; the flag and extra object are handled as in {@link #clickEvent}. */
    public static void showEvent(Map<String, String> params, boolean flag, Object extra) {
        add(new Record("show", "show", copy(params)));
    }

    /** Records a push-notification event (e.g. a click on a push). */
    public static void pushEvent(Map<String, String> params) {
        add(new Record("push", "push", copy(params)));
    }

    /** Records that the app is exiting; {@code exitType} 1 is a crash exit. */
    public static void exit(int exitType) {
        Map<String, String> params = new HashMap<>();
        params.put("exit_type", String.valueOf(exitType));
        add(new Record("exit", "exit", params));
    }

    /** A snapshot of the recorded events, oldest first. */
    public static List<Record> getEvents() {
        synchronized (QUEUE) {
            return new ArrayList<>(QUEUE);
        }
    }

    private static Map<String, String> copy(Map<String, String> params) {
        return params == null ? new HashMap<String, String>() : new HashMap<>(params);
    }

    private static void add(Record record) {
        synchronized (QUEUE) {
            if (QUEUE.size() >= MAX_EVENTS) {
                QUEUE.remove(0);
            }
            QUEUE.add(record);
        }
    }

    /** Upload settings from the server's "dataPoints" config, for the event uploader. */
    static volatile int uploadMaxCount;
    static volatile int reserveDays;
    static volatile int uploadTime;
    static volatile String uploadNetTypes = "-1";
    static volatile long uploadInterval;

    /**
     * Stores the server's upload settings: records per upload, days to keep records, upload time,
     * the network types allowed ("-1" = any, else comma-separated) and the upload interval. The
     * uploader that reads them is not part of this build yet.
     */
    public static void updateConfig(int maxCount, int keepDays, int time, String netTypes, long interval) {
        uploadMaxCount = maxCount;
        reserveDays = keepDays;
        uploadTime = time;
        uploadNetTypes = netTypes;
        uploadInterval = interval;
    }
}
