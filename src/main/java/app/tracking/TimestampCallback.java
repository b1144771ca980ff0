/*
 * Turns the server time response into a message for StatSdk.timeHandler: what 2 with the
 * server-minus-local clock offset on success, what 1 on failure. Both paths do nothing when
 * timeHandler is null.
 */
package app.tracking;

import android.os.Message;

import app.core.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class TimestampCallback implements ResponseCallback {
    TimestampCallback() {
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        if(StatSdk.timeHandler == null) {
            return;
        }

        String ts = "";

        try {
            // A missing "ts" leaves ts empty, so the offset stays 0.
            ts = response.getString("ts");
        } catch (JSONException e) {
            ;
        }

        // Difference between the server time and the local clock
        long offset = 0L;
        // Example: server ts "1000500" and local time 1000000 give an offset of 500, meaning the
        // server is 500 ms ahead.
        if(!ts.isEmpty()) {
            offset = Long.parseLong(ts) - System.currentTimeMillis();
        }

        Message message = StatSdk.timeHandler.obtainMessage();
        message.obj = Long.valueOf(offset);
        message.what = 2;
        StatSdk.timeHandler.sendMessage(message);
    }

    @Override
    public void onFailure(Throwable e, String reason) {
        if(StatSdk.timeHandler == null) {
            return;
        }

        Message message = StatSdk.timeHandler.obtainMessage();
        message.what = 1;
        StatSdk.timeHandler.sendMessage(message);
    }
}
