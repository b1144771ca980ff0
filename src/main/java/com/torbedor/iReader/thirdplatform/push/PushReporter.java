/*
 * Each report builds a fresh Uri from the base address, adds its query parameters and hands the
 * result to HttpChannel.request; the answer is not read.
 */
package com.torbedor.iReader.thirdplatform.push;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import android.net.Uri;

/**
 * Reports push facts to the app's server (GET /api/push/report): a channel switch, and the
 * alias bound on a channel (type "cid"). Fire and forget.
 */
public final class PushReporter {
    private static final PushReporter INSTANCE = new PushReporter();

    private PushReporter() {
    }

    public static PushReporter getInstance() {
        return INSTANCE;
    }

    public void reportChannelChange() {
        // The channel name is read from MultiPushAgent at call time, so the report names whichever
        // channel it holds then.
        send(base().appendQueryParameter("type", "channel")
                .appendQueryParameter("channel", MultiPushAgent.getInstance().getName()));
    }

    public void reportCid(String appKey, String alias, int id, String deviceId) {
        // Example: reportCid("umeng_push", "u1", 1, "d1") adds
        // type=cid&appkey=umeng_push&alias=u1&id=1&device=d1; Uri.Builder percent-encodes each
        // value.
        send(base().appendQueryParameter("type", "cid").appendQueryParameter("appkey", appKey)
                .appendQueryParameter("alias", alias).appendQueryParameter("id", String.valueOf(id))
                .appendQueryParameter("device", deviceId));
    }

    private static Uri.Builder base() {
        return Uri.parse(URL.URL_BASE_PHP + "/api/push/report").buildUpon();
    }

    private static void send(Uri.Builder uri) {
        new HttpChannel().request(URL.appendURLParam(uri.build().toString()), 0, 1);
    }
}
