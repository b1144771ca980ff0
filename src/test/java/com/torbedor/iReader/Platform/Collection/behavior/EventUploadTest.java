/*
 * Checks BEvent's local cache and upload. Events are written to a cache file under the app's
 * external cache directory, and an upload is tried when a timer fires. The file stays when the
 * server cannot be reached and is removed after a successful upload. cached decodes the file
 * through XorInputStream line by line. uploadTimerFires advances the main looper's clock and then
 * waits briefly for the request to end.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.Platform.Collection.behavior.repair.XorInputStream;
import com.torbedor.iReader.app.DebugConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    /**
     * Stores the local server as the app's custom host and reloads DebugConfig so later requests
     * go there.
     */
    static void pointAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + port).commit();
        DebugConfig.reload();
    }

    /** The events in the cache file, decoded. */
    static List<JSONObject> cached(File file) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new XorInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }

    /** Lets the upload timer fire once and its request end. */
    static void uploadTimerFires() throws InterruptedException {
        // Advancing the main looper's clock by a minute lets a pending upload timer run. Then 50
        // rounds of 20 ms give the request time to end and its result time to be posted and
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eventsAreCachedUploadedAndKeptWhenTheUploadFails() throws Exception {
        // A stopped server's port has nothing listening, so uploads fail.
        AppServer down = AppServer.start(0);
        down.stop();
        pointAt(down.getPort());

        // Three records, one of each kind: a plain event with its value under para.value, a click,
        // and a show, the last two with their maps as para.
        BEvent.event("open", "user=u1");
        BEvent.clickEvent(Collections.singletonMap("cli_res_id", "1"), true, null);
        BEvent.showEvent(Collections.singletonMap("page_type", "shelf"), false, null);

        File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(),
                ".mob_analysis_uc_event/mob_analysis.sjbd");
        List<JSONObject> events = cached(cache);
        assertEquals(3, events.size());
        assertEquals("event", events.get(0).getString("type"));
        assertEquals("open", events.get(0).getString("name"));
        assertEquals("user=u1", events.get(0).getJSONObject("para").getString("value"));
        assertEquals("click", events.get(1).getString("type"));
        assertEquals("1", events.get(1).getJSONObject("para").getString("cli_res_id"));
        assertEquals("show", events.get(2).getString("type"));
        // The third record carries sn 3, counted across all three kinds.
        assertEquals(3, events.get(2).getInt("sn"));

        // the server is down: the upload fails and the events stay cached
        uploadTimerFires();
        // A failed upload keeps all three records in the cache.
        assertEquals(3, cached(cache).size());

        AppServer server = AppServer.start(0);
        try {
            pointAt(server.getPort());
            uploadTimerFires();
            // One upload under the uc_event topic carries all three records in order, and the
            // cache file is deleted after that success.
            assertEquals(1, server.uploads("uc_event").size());
            JSONArray uploaded = new JSONArray(server.uploads("uc_event").get(0));
            assertEquals(3, uploaded.length());
            assertEquals("open", uploaded.getJSONObject(0).getString("name"));
            assertEquals("shelf", uploaded.getJSONObject(2).getJSONObject("para").getString("page_type"));
            assertFalse(cache.exists());

            // later events go to a new cache file
            BEvent.clickEvent(Collections.singletonMap("cli_res_id", "2"), true, null);
            assertTrue(cache.exists());
            assertEquals(1, cached(cache).size());
        } finally {
            server.stop();
        }
    }
}
