/*
 * Keeps one upload engine per SdkType and feeds it batches through a message queue, so batches
 * leave in the order flushEvents produced them, on a thread other than the caller's.
 */
package app.tracking;

import android.os.HandlerThread;
import android.os.Message;

import app.core.EventBatch;

import com.reyun.tracking.common.SdkType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The upload engine of one SDK kind: a background thread whose {@link BatchSendHandler} posts
 * event batches to the server, one after the other.
 */
final class TrackingCore {
    private static final Map<SdkType, TrackingCore> INSTANCES = new EnumMap<>(SdkType.class);

    private HandlerThread thread;
    private BatchSendHandler handler;

    private TrackingCore() {
    }

    static synchronized TrackingCore getInstance(SdkType type) {
        TrackingCore core = INSTANCES.get(type);
        // Created on the first request for a type and kept for the life of the process.
        if (core == null) {
            core = new TrackingCore();
            INSTANCES.put(type, core);
        }
        return core;
    }

    /** Queues {@code batch} for upload, starting the sender thread if needed. */
    synchronized void send(EventBatch batch) {
        // The thread starts lazily on the first batch, and again after release.
        if (thread == null) {
            thread = new HandlerThread("tracking-batch");
            thread.start();
            handler = new BatchSendHandler(thread.getLooper());
        }
        handler.sendMessage(Message.obtain(handler, 0, batch));
    }

    /** Stops the sender thread; batches not yet sent stay in the store. */
    synchronized void release() {
        if (thread != null) {
            // Quitting the looper drops batches still waiting in its queue.
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
