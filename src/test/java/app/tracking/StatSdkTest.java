/*
 * Drives StatSdk against a local AppServer and checks when events are uploaded: as one batch on
 * screen-off, with a session-end report on stop, and, after failed sends, kept for a later batch.
 * Helpers point the app at a port, poll a condition while idling the main looper, and deliver
 * screen broadcasts. tearDown shuts the SDK down if a test left it running, and stops the server.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.model.AppInfoBuilt;

import com.torbedor.iReader.app.DebugConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StatSdkTest {

    private AppServer server;

    @After
    public void tearDown() {
        // StatSdk's state is static and shared across tests, so a still-running SDK is shut down
        // before the next test starts.
        if (!StatSdk.stopped) {
            StatSdk.shutdown();
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void pointAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + port).commit();
        DebugConfig.reload();
    }

    /**
     * Up to 250 polls every 20 ms (about 5 s), idling the main looper each time; the final assert
     * fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Broadcasts the screen action and idles the main looper so the registered receivers handle it
     * before the test reads StatSdk's state.
     */
    private static void screen(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsAreUploadedInABatchWhenTheScreenGoesOffAndTheSessionEnds() throws Exception {
        server = AppServer.start(0);
        pointAt(server.getPort());
        StatSdk.start(RuntimeEnvironment.getApplication(), new AppInfoBuilt.Builder().setAppId("k1").build());
        assertTrue(StatSdk.isStarted());

        StatSdk.recordEvent("login", Collections.singletonMap("user", "u1"));
        StatSdk.recordEvent("read", Collections.singletonMap("book", "7"));
        // Waits until both events count as pending before anything triggers an upload.
        await(() -> StatSdk.pendingCount() == 2);

        // Screen-off must clear the timer (null) and flush the two pending events as a single
        // batch.
        screen(Intent.ACTION_SCREEN_OFF);
        assertNull(StatSdk.timer);
        await(() -> StatSdk.pendingCount() == 0);
        List<String> batches = server.trackingReports("/receive/batch");
        assertEquals(1, batches.size());
        // The batch names its source tkio and keeps events in recording order, each with its name
        // under what and its map under context.
        JSONObject batch = new JSONObject(batches.get(0));
        assertEquals("tkio", batch.getString("from"));
        JSONArray data = batch.getJSONArray("data");
        assertEquals("login", data.getJSONObject(0).getString("what"));
        assertEquals("u1", data.getJSONObject(0).getJSONObject("context").getString("user"));
        assertEquals("read", data.getJSONObject(1).getString("what"));

        // Unlocking (user present) must create the timer again.
        screen(Intent.ACTION_USER_PRESENT);
        assertNotNull(StatSdk.timer);

        // stop ends the session: the started flag, context and stopped state all change, and
        // exactly one /receive/end report is sent.
        StatSdk.stop();
        await(() -> StatSdk.stopped && !StatSdk.isStarted() && StatSdk.context == null);
        assertEquals(1, server.trackingReports("/receive/end").size());
    }

    @Test
    public void failedUploadsKeepTheEventsForTheNextBatch() throws Exception {
        // Starting and then stopping a server yields a port with nothing listening, so every send
        // fails.
        AppServer down = AppServer.start(0);
        down.stop();
        pointAt(down.getPort());
        StatSdk.start(RuntimeEnvironment.getApplication(),
                new AppInfoBuilt.Builder().setAppId("k2").setRealtime(true).build());

        // A realtime event is sent on its own; when that fails it waits for the batch.
        StatSdk.recordEvent("pay", Collections.singletonMap("amount", "6"));
        await(() -> StatSdk.pendingCount() == 1);
        // The sleeps give the failing realtime send, and then the failing flushEvents(10), time to
        // finish; the event must still be pending afterwards.
        Thread.sleep(300);
        StatSdk.flushEvents(10);
        Thread.sleep(300);
        assertEquals(1, StatSdk.pendingCount());

        server = AppServer.start(0);
        pointAt(server.getPort());
        // Each poll flushes again, so the wait ends once a flush to the new server succeeds and
        // empties the queue.
        await(() -> {
            StatSdk.flushEvents(10);
            return StatSdk.pendingCount() == 0;
        });
        JSONObject batch = new JSONObject(server.trackingReports("/receive/batch").get(0));
        assertEquals("pay", batch.getJSONArray("data").getJSONObject(0).getString("what"));
    }
}
