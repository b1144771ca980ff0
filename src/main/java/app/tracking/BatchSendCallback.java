/*
 * Hands the server's answer for one EventBatch back to StatSdk's record store, posting each store
 * change to the given handler so it never runs on the thread that delivered the response.
 */
package app.tracking;

import android.os.Handler;

import app.core.EventBatch;
import app.core.ResponseCallback;

import com.reyun.tracking.common.CommonUtil;

import org.json.JSONObject;

/**
 * Outcome of one batch upload, applied to the event store on the sender's thread: sent events
 * are removed; after a failure they go back to the queue for a later batch.
 */
final class BatchSendCallback implements ResponseCallback {
    private final Handler handler;
    private final EventBatch batch;

    BatchSendCallback(Handler handler, EventBatch batch) {
        this.handler = handler;
        this.batch = batch;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // Only this batch's ids are dropped; records queued since then wait for the next flush.
        handler.post(() -> StatSdk.removeEvents(batch.recordIds));
    }

    @Override
    public void onFailure(Throwable e, String message) {
        CommonUtil.logError("TrackingIO", "batch of " + batch.events.size() + " events not sent: " + message);
        handler.post(() -> {
            // Each record is set back to queued, so a later flushEvents picks it up again.
            for (Long id : batch.recordIds) {
                StatSdk.keepForBatch(id);
            }
        });
    }
}
