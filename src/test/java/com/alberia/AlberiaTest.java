/*
 * Exercises the HTTP helper, the logger, the advertising-id lookup and the ad init task. The HTTP
 * tests store the callback's outcome in result, prefixed ok: or error:, and poll for it while
 * idling the main looper. The logger test reads the captured log lines. The advertising-id test
 * switches the build fingerprint between an emulator and a device. The init-task test runs the
 * task on its own thread and checks that its callback arrives only through the main looper.
 */
package com.alberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.alberia.ads.AdInitTask;
import com.alberia.ads.AdvertisingId;
import com.alberia.logging.Logger;
import com.alberia.network.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlberiaTest {

	/**
	 * Atomic because the callback may set it from a thread other than the test's.
	 */
	private final AtomicReference<String> result = new AtomicReference<>();

	private final HttpHelper.ResponseCallback callback = new HttpHelper.ResponseCallback() {
		@Override
		public void onSuccess(byte[] response) {
			result.set("ok:" + new String(response, StandardCharsets.UTF_8));
		}

		@Override
		public void onError(String errorMsg) {
			result.set("error:" + errorMsg);
		}
	};

	/**
	 * Polls up to 500 times every 10 ms. It does not assert, so a missing result shows up as null
	 * in the test's own check.
	 */
	private void awaitResult() throws InterruptedException {
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void getFetchesTheBodyFromALocalServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			byte[] body = ("you asked " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// For query x=1 the body is "you asked x=1", so the result must read ok:you asked x=1.
			HttpHelper.get("http://127.0.0.1:" + server.getAddress().getPort() + "/hello?x=1", callback);
			awaitResult();
			assertEquals("ok:you asked x=1", result.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void getReportsAnErrorForARefusedPort() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a free port with nothing listening, so the
		// connection is refused and onError should be called.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpHelper.get("http://127.0.0.1:" + port + "/", callback);
		awaitResult();
		assertTrue(result.get(), result.get().startsWith("error:"));
	}

	/**
	 * Joins each captured entry as priority, tag and message, one per line, so a single contains
	 * check can match several lines.
	 */
	private static String logged() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			text.append(item.type).append(' ').append(item.tag).append(' ').append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void loggerPrintsJsonPrettyAndAnErrorWithItsStack() {
		Logger.init("alberia");
		// The flag is set so the calls below log, and clear drops earlier entries so only this
		// call's output is checked.
		Logger.isLoggingEnabled = true;
		ShadowLog.clear();
		// Priority 3 is Log.DEBUG. Each pretty-printed line, indented two spaces per level, is
		// prefixed with the box character and a space.
		Logger.logJson("{\"a\":1,\"b\":[2]}");
		assertTrue(logged(), logged().contains("3 alberia │ {\n3 alberia │   \"a\": 1,\n3 alberia │   \"b\": [\n"));

		ShadowLog.clear();
		// The format arguments give "failed 7". The exception's text follows after a colon at
		// Log.ERROR, and its stack lines start with a tab and "at", naming this test method.
		Logger.logError(new IllegalStateException("broken"), "failed %d", 7);
		assertTrue(logged(), logged().contains(Log.ERROR + " alberia │ failed 7 : java.lang.IllegalStateException: broken\n"));
		assertTrue(logged(), logged().contains("│ \tat com.alberia.AlberiaTest.loggerPrints"));
	}

	@Test
	public void advertisingIdIsTheEmulatorsOnAnEmulator() {
		// An emulator fingerprint must win over the cached id, and a device fingerprint must give
		// back the cached value.
		AdvertisingId.advertisingId = "cached";
		ShadowBuild.setFingerprint("generic/sdk_phone/generic:15");
		assertEquals("GAID_EMULATOR", AdvertisingId.getAdvertisingId());
		ShadowBuild.setFingerprint("brand/phone/device:15/release-keys");
		assertEquals("cached", AdvertisingId.getAdvertisingId());
	}

	@Test
	public void adInitTaskCallsBackOnTheMainThread() throws Exception {
		AtomicReference<Thread> calledOn = new AtomicReference<>();
		// no Play services here: the id service cannot be bound, the task still completes
		shadowOf(RuntimeEnvironment.getApplication())
				.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Running the task on a separate thread and joining it shows the callback is not called on
		// that thread.
		Thread worker = new Thread(new AdInitTask(RuntimeEnvironment.getApplication(),
				() -> calledOn.set(Thread.currentThread())));
		worker.start();
		worker.join();
		// Right after the worker ends the callback has not run yet, because it is waiting on the
		// main looper.
		assertNull(calledOn.get());
		// Idling the main looper delivers the callback, and the thread check confirms it ran
		// there.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(calledOn.get());
		assertEquals(Looper.getMainLooper().getThread(), calledOn.get());
	}
}
