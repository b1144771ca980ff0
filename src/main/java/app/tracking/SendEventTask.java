/*
 * Runnable that stores one event and, if asked, sends it right away. run saves the event through
 * StatSdk.saveEvent, passing 1 or 0 for hasCallback, and gets back a record id. When hasCallback
 * is true it sends the event data through RequestSender with an EventSendCallback carrying that
 * record id.
 */
package app.tracking;

import android.app.Application;

import app.core.EventSendCallback;
import app.core.RequestSender;

import com.reyun.tracking.common.SdkType;

final class SendEventTask implements Runnable {
    final String eventId;
    final org.json.JSONObject eventData;
    final boolean hasCallback;
    final String sessionId;
    final String appKey;
    final Application application;
    SendEventTask(String eventId, org.json.JSONObject eventData, boolean hasCallback, String sessionId, String appKey, Application application) {
        this.eventId = eventId;
        this.eventData = eventData;
        this.hasCallback = hasCallback;
        this.sessionId = sessionId;
        this.appKey = appKey;
        this.application = application;
    }

    public void run() {
        // Any exception, from saving or sending, is swallowed. If saving throws, the send is
        // skipped and nothing is reported.
        try {
            long recordId = StatSdk.saveEvent(this.eventId, this.eventData, this.hasCallback?1:0);
            if(this.hasCallback) {
                RequestSender.sendEvent(StatSdk.context, this.sessionId, this.eventData, new EventSendCallback(this.appKey, StatSdk.context, recordId, this.application), SdkType.Tracking);
            }
        } catch (Exception ignored) {
        }

    }
}
