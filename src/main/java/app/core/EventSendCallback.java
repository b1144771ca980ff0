/*
 * Settles a stored event after it was sent alone. Success deletes its record through StatSdk by
 * id; failure logs it and hands the id to StatSdk.keepForBatch.
 */
package app.core;

import android.app.Application;
import android.content.Context;

import app.tracking.StatSdk;

import com.reyun.tracking.common.CommonUtil;

import org.json.JSONObject;

/**
 * Outcome of sending one stored event at once: on success its record is dropped from the
 * store; on failure it is left for the next batch upload.
 */
public final class EventSendCallback implements ResponseCallback {
    private final String appKey;
    private final long recordId;

    public EventSendCallback(String appKey, Context context, long recordId, Application application) {
        this.appKey = appKey;
        this.recordId = recordId;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        StatSdk.removeEvents(java.util.Collections.singletonList(recordId));
    }

    @Override
    public void onFailure(Throwable e, String message) {
        CommonUtil.logError("TrackingIO", "event of " + appKey + " not sent, kept for the batch: " + message);
        StatSdk.keepForBatch(recordId);
    }
}
