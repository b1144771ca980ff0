/*
 * Holds all SDK state in static fields, so there is one session per process. start must run first:
 * it sets context, session id and handlers, and recordEvent, resume and stop return early while
 * stopped is true. The record store is guarded by the class lock through the synchronized methods;
 * flushEvents hands marked records to TrackingCore, and BatchSendCallback later calls removeEvents
 * or keepForBatch with the outcome.
 */
package app.tracking;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.core.EventBatch;
import app.core.RequestSender;
import app.core.ScreenObserver;
import app.model.AppInfo;

import com.reyun.tracking.common.SdkType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracking SDK's front: {@link #start} opens a session, {@link #recordEvent} stores events
 * (sending a realtime one at once), a timer uploads the stored events in batches of 10 while the
 * app is in front, pausing (timer stopped, queue sent) on home/screen off and resuming on unlock; {@link #stop} reports the
 * session end and tears everything down. Events wait in an in-memory store until the server has
 * taken them.
 */
public final class StatSdk {
    /** Period of the batch upload timer. */
    static final long REPORT_PERIOD_MS = 30000L;
    /**
     * Record states: a queued record may join a batch; a sending one is skipped by flushEvents
     * until keepForBatch resets it or removeEvents drops it.
     */
    private static final int FLAG_QUEUED = 0;
    private static final int FLAG_SENDING = 1;

    static Context context;
    static AppInfo appConfig;
    static Handler homeHandler;
    static Handler timeHandler;
    static HomeKeyReceiver homeKeyReceiver;
    static PermissionCheckThread checkThread;
    static Timer timer;
    /**
     * Starts true so the first start call proceeds; start clears it and shutdown sets it again.
     */
    static volatile boolean stopped = true;

    private static volatile boolean started;
    /**
     * Milliseconds added to the local clock for event times; 0 until the time handler receives a
     * value.
     */
    private static volatile long serverTimeOffset;
    private static String sessionId;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Insertion order is kept, so batches take the oldest records first; only touched inside
     * synchronized methods.
     */
    private static final Map<Long, Record> STORE = new LinkedHashMap<>();
    private static long nextRecordId = 1;

    private StatSdk() {
    }

    private static final class Record {
        final JSONObject event;
        int flag;

        Record(JSONObject event, int flag) {
            this.event = event;
            this.flag = flag;
        }
    }

    /** Opens a session of {@code config}'s app and starts tracking. */
    public static synchronized void start(Context ctx, AppInfo config) {
        // A second start during a running session is ignored and keeps the first session id.
        if (!stopped) {
            return;
        }
        context = ctx.getApplicationContext();
        appConfig = config;
        stopped = false;
        sessionId = UUID.randomUUID().toString();
        homeHandler = new HomePressHandler(Looper.getMainLooper());
        timeHandler = new Handler(Looper.getMainLooper(), message -> {
            // A message with what 2 carries the offset as a Long; every other message is consumed
            // and ignored.
            if (message.what == 2) {
                serverTimeOffset = (Long) message.obj;
            }
            return true;
        });
        RequestSender.sendRequest(context, "receive/time", new JSONObject(), new TimestampCallback(), SdkType.Tracking);
        ScreenObserver.getInstance(SdkType.Tracking).register(context, new ScreenStateListener());
        // Below API level 14 a receiver for ACTION_CLOSE_SYSTEM_DIALOGS is registered; newer
        // systems start a PermissionCheckThread instead.
        if (Build.VERSION.SDK_INT < 14) {
            homeKeyReceiver = new HomeKeyReceiver();
            context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else {
            checkThread = new PermissionCheckThread();
            checkThread.start();
        }
        started = true;
        // Runs after stopped was cleared above, since resume does nothing while stopped is true.
        resume(context);
    }

    /** Reports the session end; the SDK shuts down once the server has answered. */
    public static void stop() {
        if (stopped) {
            return;
        }
        // Queued events are handed to the sender before the end report goes out.
        pause();
        JSONObject body = new JSONObject();
        try {
            body.put("from", "tkio");
            body.put("sessionid", sessionId);
        } catch (JSONException ignored) {
        }
        // Shutdown waits for ServiceCallback, so stopped stays false until the server answers or
        // the request fails.
        RequestSender.sendRequest(context, "receive/end", body, new ServiceCallback(), SdkType.Tracking);
    }

    /** Whether a session is open (started and not yet shut down); pausing does not end it. */
    static boolean isStarted() {
        return started;
    }

    /** Stops the upload timer and sends what is queued. */
    static synchronized void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Integer.MAX_VALUE lifts the size cap, so every queued record joins one batch.
        flushEvents(Integer.MAX_VALUE);
    }

    /** Restarts the upload timer. */
    static synchronized void resume(Context ctx) {
        if (stopped || ctx == null) {
            return;
        }
        if (timer == null) {
            // A daemon timer, so it alone does not keep the process alive; the first run comes one
            // period after scheduling, so resumed at 0 s it uploads at 30 s, 60 s and on.
            timer = new Timer("tracking-report", true);
            timer.schedule(new ReportTimerTask(), REPORT_PERIOD_MS, REPORT_PERIOD_MS);
        }
    }

    /**
     * Records event {@code name} with its {@code params}: stored for the next batch, or sent at
     * once when the app's config is realtime.
     */
    static void recordEvent(String name, Map params) {
        if (stopped) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("what", name);
            // Example: local time 1000000 with an offset of 250 gives a when of 1000250.
            event.put("when", System.currentTimeMillis() + serverTimeOffset);
            event.put("sessionid", sessionId);
            // Null params become an empty object, so every event has a context field.
            event.put("context", params == null ? new JSONObject() : new JSONObject(params));
        } catch (JSONException e) {
            return;
        }
        Application application = context instanceof Application ? (Application) context : null;
        // The single-thread executor handles events one at a time in call order; without a config
        // the event counts as not realtime and carries a null app id.
        EXECUTOR.execute(new SendEventTask(name, event, appConfig != null && appConfig.isRealtime(),
                sessionId, appConfig == null ? null : appConfig.getAppId(), application));
    }

    /** Stores {@code data}; {@code flag} 1 means it is being sent on its own. Returns its record id. */
    static synchronized long saveEvent(String eventId, JSONObject data, int flag) {
        long id = nextRecordId++;
        STORE.put(id, new Record(data, flag));
        return id;
    }

    /** Uploads up to {@code max} queued events as one batch. */
    static synchronized void flushEvents(int max) {
        EventBatch batch = new EventBatch();
        for (Map.Entry<Long, Record> entry : STORE.entrySet()) {
            // Example: max 10 with 25 queued records takes the 10 oldest and leaves 15 queued.
            if (batch.events.size() >= max) {
                break;
            }
            Record record = entry.getValue();
            // Marking the record as sending before the batch leaves keeps the next timer run or
            // pause from sending it twice; it stays stored until the outcome is known.
            if (record.flag == FLAG_QUEUED) {
                record.flag = FLAG_SENDING;
                batch.add(entry.getKey(), record.event);
            }
        }
        if (!batch.events.isEmpty()) {
            TrackingCore.getInstance(SdkType.Tracking).send(batch);
        }
    }

    /** Drops the records the server has taken. */
    public static synchronized void removeEvents(List<Long> recordIds) {
        for (Long id : recordIds) {
            STORE.remove(id);
        }
    }

    /** Puts a record whose sending failed back in the queue for the next batch. */
    public static synchronized void keepForBatch(long recordId) {
        Record record = STORE.get(recordId);
        if (record != null) {
            record.flag = FLAG_QUEUED;
        }
    }

    /** Number of events not yet taken by the server. */
    static synchronized int pendingCount() {
        // Counts sending records too, since they stay stored until removeEvents.
        return STORE.size();
    }

    /** Tears tracking down (see {@link StopTrackingRunnable}). */
    static synchronized void shutdown() {
        // Cleared first, so isStarted already reads false while teardown runs.
        started = false;
        new StopTrackingRunnable().run();
        // Set after teardown; start, locked on the same class, can then open a new session.
        stopped = true;
        homeHandler = null;
        timeHandler = null;
    }
}
