/*
 * Sends the device record once, by POST, to the given URL, either at once on the calling thread or
 * later from the main looper. The server's answer is not read.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.Device;
import com.torbedor.net.HttpChannel;

import java.nio.charset.StandardCharsets;

/**
 * Uploads the device's static data ("staticData" in the server's master config): one form-encoded
 * record of brand, model, OS version, network type, channel and app version
 * ({@link Device#getEventDeviceInfo()}).
 */
public class StaticDataCollector {

    /**
     * Posts the record to {@code url} after {@code uploadTime} minutes (at once when 0 or less).
     * {@code maxCount} and {@code reserveDays} limit stored records; this single record is sent
     * without being stored, so they never apply. An empty URL does nothing.
     */
    public void start(final String url, int maxCount, int reserveDays, int uploadTime) {
        if (url == null || url.length() == 0) {
            return;
        }
        Runnable upload = new Runnable() {
            @Override
            public void run() {
                // The record is built when the upload runs, not when start is called, so a delayed
                // upload sends the network type of that moment.
                byte[] body = Device.getEventDeviceInfo().getBytes(StandardCharsets.UTF_8);
                new HttpChannel().getUrlStringWithData(url, body, HttpChannel.METHOD_POST, 1);
            }
        };
        if (uploadTime > 0) {
            // Minutes become milliseconds in long arithmetic, so 5 gives 300000 ms; each call
            // makes its own main-looper Handler.
            new Handler(Looper.getMainLooper()).postDelayed(upload, uploadTime * 60L * 1000L);
        } else {
            upload.run();
        }
    }
}
