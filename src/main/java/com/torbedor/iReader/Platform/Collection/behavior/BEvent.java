/*
 * Records every behaviour event in two places: a bounded in-memory list that getEvents copies,
 * and, for the user-event topic, an EventMessage passed through post to that topic's EventQueue.
 * Queues and configs sit in maps keyed by topic and are filled by addEventQueue. Until the
 * user-event queue is registered, events reach only the in-memory list. Uploads run from per-topic
 * timers on a main-thread Handler: each tick flushes the queue, reads its cache and posts the
 * content. The UPLOADING set lets only one upload per topic run at a time.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventData2;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventMessage;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadTask;
import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import topic.Topics;

/**
 * The app's behaviour-event bus. Every call builds one {@link Record} (type, name, parameters,
 * time), keeps the newest {@link #MAX_EVENTS} in memory and, once the user-event queue is
 * registered ({@link #addEventQueue}, done by EventManager at the application start), hands it to
 * that queue, which writes it to its cache file. The upload timer ({@link #trigUploadTimer}) sends
 * a queue's cached events to the server; the queue's {@link UploadListener} hears how that ended
 * (a failed upload leaves the cache file for the next one).
 */
public final class BEvent {

    /** Oldest records are dropped from the in-memory list beyond this many. */
    static final int MAX_EVENTS = 1000;

    /**
     * Guarded by synchronizing on itself; add trims it from the front, so it never holds more than
     * MAX_EVENTS records.
     */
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
            // Every Record made in this class gets a map built just for it, so the read-only
            // wrapper freezes the parameters for every reader of the record.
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
                // Keys and values become text through String.valueOf, so a null key becomes "null"
                // and keys with the same text overwrite each other in iteration order; null values
                // stay null. For example {"id": 7} becomes {"id": "7"}.
                params.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            // For example event("open", 3) stores {"value": "3"}, and a null value leaves the
            // parameters empty.
            params.put("value", String.valueOf(value));
        }
        add(new Record("event", name, params));
    }

    /**
     * Records a click. Only the parameters are kept; the flag and the extra object carry no
     * meaning the app's callers agree on.
     */
    public static void clickEvent(Map<String, String> params, boolean flag, Object extra) {
        // The caller's map is copied, so its later changes do not reach the record; a null map
        // becomes an empty one.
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

    /**
     * Appends under the list lock, then forwards outside it, so a queue flush to its file does not
     * hold up other threads recording into the list.
     */
    private static void add(Record record) {
        synchronized (QUEUE) {
            // At the limit the oldest record goes first: with MAX_EVENTS at 1000, the 1001st call
            // leaves records 2 to 1001.
            if (QUEUE.size() >= MAX_EVENTS) {
                QUEUE.remove(0);
            }
            QUEUE.add(record);
        }
        EventConfig config = CONFIGS.get(Topics.UC_EVENT);
        // Only the user-event topic is fed from here, and only after its config has been
        // registered.
        if (config != null) {
            post(new EventMessage(new EventData2(Topics.UC_EVENT, record.type, record.name, record.params), config));
        }
    }

    /** Upload settings from the server's "dataPoints" config, for the event uploader. */
    static volatile int uploadMaxCount;
    static volatile int reserveDays;
    static volatile int uploadTime;
    /**
     * Defaults to "-1" (any network) until updateConfig runs; the numeric settings start at 0.
     */
    static volatile String uploadNetTypes = "-1";
    static volatile long uploadInterval;

    /**
     * Stores the server's upload settings: records per upload, days to keep records, upload time,
     * the network types allowed ("-1" = any, else comma-separated) and the upload interval. The
     * upload timer does not read them: it follows the interval EventManager gives it.
     */
    public static void updateConfig(int maxCount, int keepDays, int time, String netTypes, long interval) {
        uploadMaxCount = maxCount;
        reserveDays = keepDays;
        uploadTime = time;
        uploadNetTypes = netTypes;
        uploadInterval = interval;
    }

    private static final Map<String, EventQueue> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, EventConfig> CONFIGS = new ConcurrentHashMap<>();
    /**
     * Holds the scheduled tick of each topic; a tick that no longer finds itself here stops.
     */
    private static final Map<String, Runnable> TIMERS = new ConcurrentHashMap<>();
    /**
     * Set.add returning false for a topic already present is what blocks a second upload of that
     * topic.
     */
    private static final Set<String> UPLOADING = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static Handler handler;

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /** Registers the queue of the config's topic, replacing an earlier one of that topic. */
    public static void addEventQueue(EventConfig config, EventQueue queue) {
        CONFIGS.put(config.getTopic(), config);
        QUEUES.put(config.getTopic(), queue);
    }

    /**
     * Adds the message's event to the queue of its config's topic, or uploads the message's
     * content for that topic. An upload is skipped while one of the same topic is running (the
     * content stays in the cache file for the next one).
     */
    public static void post(EventMessage message) {
        final EventConfig config = message.getConfig();
        if (config == null) {
            return;
        }
        final String topic = config.getTopic();
        // A message with data is always treated as an event, even if it also has content; with no
        // queue registered for its topic, the event is dropped.
        if (message.getData() != null) {
            EventQueue queue = QUEUES.get(topic);
            if (queue != null) {
                queue.add(message.getData());
            }
            return;
        }
        // Null content returns without touching UPLOADING; otherwise add checks and claims the
        // topic in one atomic step.
        if (message.getContent() == null || !UPLOADING.add(topic)) {
            return;
        }
        new UploadTask(topic, message.getContent()) {
            @Override
            protected void onUploadFail() {
                // The topic is released before the listener runs, so the listener may start the
                // next upload of this topic at once.
                UPLOADING.remove(topic);
                if (config.getUploadListener() != null) {
                    config.getUploadListener().onUploadFail();
                }
            }

            @Override
            protected void onUploadSuccess() {
                UPLOADING.remove(topic);
                if (config.getUploadListener() != null) {
                    config.getUploadListener().onUploadSuccess();
                }
            }
        }.upload();
    }

    /**
     * Starts (or restarts) the upload timer of the config's queue: the first upload of its cached
     * events after {@code delayMinutes} (plus the config's delay time), then one every
     * {@code intervalMinutes} (0: only once). Runs on the main thread.
     */
    public static void trigUploadTimer(int delayMinutes, final int intervalMinutes, final EventConfig config) {
        final String topic = config.getTopic();
        // Taking the old tick out of both the map and the handler means a restart never leaves two
        // timers running for one topic.
        Runnable old = TIMERS.remove(topic);
        if (old != null) {
            handler().removeCallbacks(old);
        }
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // A tick that was replaced or removed while already queued finds another runnable,
                // or none, here and returns without uploading or rescheduling.
                if (TIMERS.get(topic) != this) {
                    return;
                }
                EventQueue queue = QUEUES.get(topic);
                if (queue != null) {
                    // Flushing first writes the events still held in memory to the cache file, so
                    // the read below includes them.
                    queue.flush();
                    String content = queue.readCache();
                    if (content != null) {
                        post(new EventMessage(content, config));
                    }
                }
                if (intervalMinutes > 0) {
                    // The multiplication is done in long, so large intervals do not overflow; for
                    // example 30 minutes gives 1800000 ms.
                    handler().postDelayed(this, intervalMinutes * 60000L);
                } else {
                    // With no interval, the tick removes itself after its one run.
                    TIMERS.remove(topic);
                }
            }
        };
        TIMERS.put(topic, tick);
        // For example, delayMinutes 5 with a delay time of 30000 ms schedules the first tick after
        // 330000 ms.
        handler().postDelayed(tick, delayMinutes * 60000L + config.getDelayTime());
    }

    /**
     * Created lazily under the class lock and bound to the main looper, so every tick, including
     * the flush and cache read inside it, runs on the main thread.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
