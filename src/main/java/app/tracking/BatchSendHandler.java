/*
 * Runs on the Looper it is given and uploads a batch of tracked events. Each message carries an
 * EventBatch in obj. The handler wraps the batch's events in a JSON body and posts it to
 * "receive/batch" through RequestSender, with a BatchSendCallback holding this handler and the
 * batch.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.EventBatch;
import app.core.RequestSender;

import com.reyun.tracking.common.SdkType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BatchSendHandler extends Handler {
    BatchSendHandler(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message message) {
        final EventBatch batch = (EventBatch)message.obj;

        JSONObject body = new JSONObject();
        // A JSONException is only printed, so the request still goes out, possibly with a body
        // missing "from" or "data".
        try {
            body.put("from", "tkio");
            body.put("data", new JSONArray(batch.events));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback gets the handler and the batch so the outcome can be tied back to these
        // events.
        BatchSendCallback callback = new BatchSendCallback(this, batch);
        RequestSender.sendRequest(StatSdk.context, "receive/batch", body, callback, SdkType.Tracking);
    }
}
