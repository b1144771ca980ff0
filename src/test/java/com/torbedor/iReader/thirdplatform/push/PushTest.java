/*
 * Robolectric tests of the push layer, run against a local AppServer that the app reaches through
 * a custom host stored in the debug preferences. The first test gives the account a user name,
 * binds the same alias twice, and expects the server to get exactly one report carrying the alias,
 * the agent id and that name. The second expects pushed URLs to be downloaded once into a cache
 * and then served from it with the server stopped. It also expects a URL not yet cached to come
 * back as a key with a null file.
 */
package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started by startServer and stopped in tearDown. A test that stops it itself sets it to null,
     * so tearDown skips it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Port 0 lets the server take any free port. DebugConfig is reloaded after the host is
     * committed so the app reads the new address.
     */
    private void startServer() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s). Each round runs pending main-looper tasks so
     * posted callbacks run under Robolectric. Fails the test if the condition still doesn't hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theAliasIsBoundOnceOnTheYoumengChannelAndReported() throws Exception {
        startServer();
        // applyServerInfo is private, so it is called by reflection to give the account the user
        // name the report must carry as its device.
        Method apply = Account.class.getDeclaredMethod("applyServerInfo", JSONObject.class);
        apply.setAccessible(true);
        apply.invoke(Account.getInstance(), new JSONObject().put("userName", "dev9"));
        Context context = RuntimeEnvironment.getApplication();
        MultiPushAgent agent = MultiPushAgent.getInstance();

        agent.enable2(context);
        assertEquals("youmeng", agent.getName());
        agent.bindAlias(context, "u7");
        // The repeated bind must not produce a second report.
        agent.bindAlias(context, "u7");
        assertTrue(agent.isAliasSet());

        await(() -> server.pushReports().size() == 1);
        // After the first report, this wait leaves time for a duplicate to arrive before the count
        // is checked again.
        Thread.sleep(200);
        List<String> reports = server.pushReports();
        assertEquals(1, reports.size());
        String report = reports.get(0);
        assertTrue(report, report.contains("type=cid") && report.contains("alias=u7")
                && report.contains("id=" + agent.getId()) && report.contains("device=dev9"));
    }

    @Test
    public void pushUrlsAreDownloadedOnceIntoTheCache() throws Exception {
        startServer();
        // nanoTime makes the URL unique per run, so it can't already be in the cache from an
        // earlier test.
        String url = URL.URL_BASE_PHP + "/api/soft/apk?version=" + System.nanoTime();
        HashSet<String> urls = new HashSet<>(Collections.singleton(url));
        AtomicReference<Map<String, String>> result = new AtomicReference<>();

        UrlCacheLoader.cacheUrls(RuntimeEnvironment.getApplication(), result::set, urls);
        await(() -> result.get() != null);
        File file = new File(result.get().get(url));
        assertTrue(file.length() > 0);

        server.stop();
        server = null;
        result.set(null);
        UrlCacheLoader.cacheUrls(RuntimeEnvironment.getApplication(), result::set, urls);
        // With the URL cached, the result is expected before cacheUrls returns, so it is checked
        // with no await.
        assertNotNull(result.get());
        assertEquals(file.getPath(), result.get().get(url));

        // with the server gone, a url not yet cached fails and is reported with no file
        String missing = url + "&other=1";
        result.set(null);
        UrlCacheLoader.cacheUrls(RuntimeEnvironment.getApplication(), result::set, new HashSet<>(Arrays.asList(url, missing)));
        await(() -> result.get() != null);
        // The cached URL keeps its file path even when the same batch holds a URL that fails.
        assertEquals(file.getPath(), result.get().get(url));
        assertTrue(result.get().containsKey(missing));
        assertNull(result.get().get(missing));
    }
}
