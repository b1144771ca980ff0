/*
 * Drives the app's outward bridges against a local AppServer: server config and task messages
 * applied at start, the plugin-facing MineRely and GlobalFieldRely calls, the operation-float
 * fetcher and what it keeps, the client-address request, stats reporting, the third-party ad
 * switch, and the cleanup and resume of APK downloads. Tests that need the server call
 * startServer, which saves the host in the debug preferences and reloads DebugConfig so that
 * requests go to it. stopServer shuts the server after each test. Background work is waited for
 * with await, which polls a condition while idling the main looper.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qq.gdt.action.GDTAction;
import com.tendcloud.tenddata.TCAgent;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.adThird.AddressHelper;
import com.torbedor.iReader.adThird.ThirdPartyStats;
import com.torbedor.iReader.ad.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.view.OperateFloatView;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.task.ReadTimeTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.FloatAd;
import com.torbedor.iReader.ui.fetcher.FloatAdFetcher;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import data.readhistory.ReadHistoryDatabase;
import model.readhistory.ReadHistoryItem;
import server.AppServer;

/** The shell's bridges: server config channel, plugin bridges, operation float, address, stats. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /**
     * Set only by startServer, so it stays null in tests that never start one; stopServer checks
     * for that.
     */
    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app's server and points the app at it the way the debug screen does. */
    private AppServer startServer() throws IOException {
        // Port 0 lets the server take any free port, and getPort reads back the one it got.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        // Reloading makes the saved custom host take effect for every request made from here on.
        DebugConfig.reload();
        return server;
    }

    /** Runs the main looper until {@code done} holds (or about 5 s pass). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about 5 s in all. The sleep gives the server and
        // worker threads time, and the idle runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of letting it pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void theMainScreenAppliesEachKindOfServerMessage() throws Exception {
        startServer();
        // Config 9 carries the remote settings checked below: rate 5 ends up as
        // BookRecommendUpdateDelay, and readTimeUploadDays 3 as ReadTimeTask.uploadDays.
        server.putConfigMessage(9, "{\"rate\":5,\"enterBookStore\":\"Y\",\"readTimeUploadDays\":3}");
        server.putConfigMessage(6, "{\"master\":[{\"typeCode\":\"crashLog\",\"uploadUrl\":\"/crash\",\"networkType\":\"-1\"}]}");
        server.putConfigMessage(26, "a.apk");
        server.addTaskMessage(1, 0, "{\"version\":\"9.9\"}");
        // Task 4's value of 7200 is in seconds: 7200 / 60 = 120 minutes, which is the alarm
        // interval of 120 * 60 * 1000 = 7,200,000 ms asserted below.
        server.addTaskMessage(4, 7200, "");
        server.addTaskMessage(5, 0, "point-1");
        server.addTaskMessage(8, 0, "{\"update\":[\"pluginwebdiff_pdf\"]}");
        server.addTaskMessage(19, 0, "slides");
        server.addTaskMessage(20, 0, "b.apk");
        server.addTaskMessage(14, 0, "[{\"bookId\":\"42\",\"chapterId\":7}]");

        StartTest.startToMainScreen();
        // Waits for the effect of task 14, the last one queued (book 42 at chapter 7), before
        // checking what the other messages did.
        await(() -> SPHelper.getInstance().getInt("chapter_position_42", 0) == 7);

        // config 9: remote settings; config 6: crash-log upload settings; 26 and task 20: apk notices
        assertEquals(5, SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 0));
        assertTrue(SPHelper.getInstance().getBoolean("enterBookStore", false));
        assertEquals(3, ReadTimeTask.uploadDays);
        SharedPreferences temp = RuntimeEnvironment.getApplication().getSharedPreferences("ireader_temp", Context.MODE_PRIVATE);
        assertTrue(temp.getString("key_upload_crashlog", "").contains("/crash"));
        List<String> events = new ArrayList<>();
        // Each recorded event is flattened to name=value, so a single contains check covers both
        // the event name and its parameter.
        for (BEvent.Record r : BEvent.getEvents()) {
            events.add(r.name + "=" + r.params.get("value"));
        }
        assertTrue(events.toString(), events.contains("apk_downloaded=a.apk"));
        assertTrue(events.toString(), events.contains("apk_download_start=b.apk"));
        // tasks: 1 update offer, 4 ad schedule (seconds / 60 minutes), 5 point, 8 and 19 slides
        assertEquals("{\"version\":\"9.9\"}", temp.getString("soft_update_offer", ""));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(120 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertTrue(events.toString(), events.contains("point=point-1"));
        // Task 8 lists the pdf plugin among its updates, which the slide manager then reports as
        // needing an update; task 19's text is stored as slide_show_config.
        assertTrue(SlideManager.getInstance().needUpdatePdfPlugin());
        assertEquals("slides", SPHelper.getInstance().getString("slide_show_config", ""));
    }

    @Test
    public void pluginBridgesAnswer() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name), MineRely.getSplashName());
        assertArrayEquals(app.getResources().getStringArray(R.array.reading_slogan), MineRely.getSloganArray());

        Map<String, String> request = new HashMap<>();
        request.put("bid", "7");
        // buildSignMap fills the map in place, adding sign, timestamp and user_name next to the
        // caller's bid.
        MineRely.buildSignMap(request);
        // The sign is removed before it is recomputed, so the sorted parameter string covers bid,
        // timestamp and user_name, the same entries the assertion expects to have been signed.
        String sign = request.remove("sign");
        assertEquals(Account.getInstance().getSign(Util.getSortedParamStr(request)), sign);
        assertNotNull(request.get("timestamp"));
        assertEquals(Account.getInstance().getUserName(), request.get("user_name"));

        // These flags are static and shared across tests. All three start cleared, so
        // isShowShelfSync alone decides the second answer.
        GlobalFieldRely.isShowingGlobalDialog = false;
        GlobalFieldRely.isShowingFolderGuide = false;
        GlobalFieldRely.isShowShelfSync = false;
        assertFalse(GlobalFieldRely.isShowingDialogOnBookshelf());
        GlobalFieldRely.isShowShelfSync = true;
        assertTrue(GlobalFieldRely.isShowingDialogOnBookshelf());
        // Cleared again so that later tests see no shelf-sync flag left set.
        GlobalFieldRely.isShowShelfSync = false;

        Map<String, String> book = new HashMap<>();
        book.put("bookId", "b9");
        book.put("bookName", "Plugin Book");
        book.put("bookPath", "/books/b9.epub");
        book.put("bookAuthor", "Someone");
        // Every value arrives as a string, and type "3" comes back as the int 3 on the stored
        // history item.
        book.put("type", "3");
        MineRely.insertReadHistory(book);
        // The history is searched by the signed-in user's name and a part of the book's name.
        List<ReadHistoryItem> found = ReadHistoryDatabase.getInstance().searchHistory(Account.getInstance().getUserName(), "Plugin");
        assertEquals(1, found.size());
        assertEquals("b9", found.get(0).bookId);
        assertEquals(3, found.get(0).type);
    }

    @Test
    public void theShelfShowsItsOperationFloatAndTheFetcherKeepsThem() throws Exception {
        // Drops the fetcher singleton so that no floats kept by an earlier test count toward the
        // hit totals.
        ReflectionHelpers.setStaticField(FloatAdFetcher.class, "instance", null);
        startServer();
        // Each float targets one screen through its target parameter: float 1 the shelf, float 2
        // the store.
        server.addOperateFloat(1, "target=BookShelfFragment", "https://service.example/op/shelf");
        server.addOperateFloat(2, "target=BookStoreFragment", "https://service.example/op/store");

        ActivityBookShelf main = StartTest.startToMainScreen();
        await(() -> main.findViewById(R.id.id_operate_float) != null);
        OperateFloatView view = main.findViewById(R.id.id_operate_float);
        assertEquals("https://service.example/op/shelf", view.getFloatAd().getJumpUrl());

        List<FloatAd> store = new ArrayList<>();
        // The result is asserted right after the call, with no await. The store's float comes from
        // the list the shelf's start already fetched, and the single hit below shows no second
        // request was made.
        FloatAdFetcher.getInstance().fetchForStore(callback(store, new ArrayList<>()));
        assertEquals("https://service.example/op/store", store.get(0).getJumpUrl());
        assertEquals(1, server.hits("/api/operate/float"));
    }

    @Test
    public void anErrorReplyIsReportedAndTheNextFetchAsksAgain() throws Exception {
        // A fresh fetcher again, so nothing cached by another test hides the failing request.
        ReflectionHelpers.setStaticField(FloatAdFetcher.class, "instance", null);
        startServer();
        server.addOperateFloat(1, "target=BookShelfFragment", "https://service.example/op/shelf");
        // With floats unavailable the server answers with an error, which reaches onError as code
        // -1.
        server.setOperateFloatsAvailable(false);
        List<FloatAd> ads = new ArrayList<>();
        List<Integer> errors = new ArrayList<>();
        FloatAdFetcher.getInstance().fetchForShelf(callback(ads, errors));
        await(() -> !errors.isEmpty());
        assertEquals(Integer.valueOf(-1), errors.get(0));
        assertTrue(ads.isEmpty());

        server.setOperateFloatsAvailable(true);
        FloatAdFetcher.getInstance().fetchForShelf(callback(ads, errors));
        await(() -> !ads.isEmpty());
        assertEquals(1, ads.get(0).getId());
        // Two hits: the failed reply was not kept, so the second fetch went back to the server.
        assertEquals(2, server.hits("/api/operate/float"));
    }

    /**
     * Records each successful float in ads and each error code in errors, so tests can poll those
     * lists with await.
     */
    private static FloatAdFetcher.FloatAdCallback callback(final List<FloatAd> ads, final List<Integer> errors) {
        return new FloatAdFetcher.FloatAdCallback() {
            @Override
            public void onSuccess(FloatAd ad) {
                ads.add(ad);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                errors.add(errCode);
            }
        };
    }

    @Test
    public void theStartAsksTheServerForTheAddressAndKeepsIt() throws Exception {
        // AddressHelper keeps the address and an in-flight flag in static fields. Both are cleared
        // so that this start must ask the server again.
        ReflectionHelpers.setStaticField(AddressHelper.class, "address", "");
        ReflectionHelpers.setStaticField(AddressHelper.class, "requesting", false);
        startServer();
        StartTest.startToMainScreen();
        // MineRely.getIP returns what the helper received, and the local server answers with
        // 127.0.0.1.
        await(() -> "127.0.0.1".equals(MineRely.getIP()));
        assertEquals(1, server.hits("/api/client/addr"));
        assertEquals("127.0.0.1", SPHelper.getInstance().getString("", ""));
    }

    @Test
    public void pluginsAskingAgainWhileTheAddressIsOnItsWayMakeNoNewRequest() throws Exception {
        ReflectionHelpers.setStaticField(AddressHelper.class, "address", "");
        ReflectionHelpers.setStaticField(AddressHelper.class, "requesting", false);
        startServer();
        // Two calls made while the request is still out both return an empty address, and the
        // single hit below shows they start no second request.
        assertEquals("", MineRely.getIP());
        assertEquals("", MineRely.getIP());
        await(() -> "127.0.0.1".equals(MineRely.getIP()));
        assertEquals(1, server.hits("/api/client/addr"));
    }

    @Test
    public void statsHelpersReachTheirSdks() throws Exception {
        // The stats stubs record every call in a CALLS list, and clearing them keeps calls from
        // earlier tests out of these checks.
        TCAgent.CALLS.clear();
        GDTAction.CALLS.clear();
        bj.a_2.CALLS.clear();
        // Forces ThirdPartyStats to initialise again on this start.
        ReflectionHelpers.setStaticField(ThirdPartyStats.class, "initialized", false);
        ActivityBookShelf main = StartTest.startToMainScreen();
        assertTrue(TCAgent.CALLS.toString(), TCAgent.CALLS.contains("onPageStart BookShelfPageName"));
        assertTrue(bj.a_2.CALLS.toString(), bj.a_2.CALLS.stream().anyMatch(c -> c.startsWith("a(context) ")));

        // Clears the last-click time that Util keeps, so the tab tap below counts as a new click.
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TCAgent.CALLS.toString(), TCAgent.CALLS.contains("onEvent bkstore_show"));
        // the GDT switch (GDTActionHelper.isEnabled) is off: the start reported nothing to GDT
        assertTrue(GDTAction.CALLS.toString(), GDTAction.CALLS.isEmpty());
    }

    /** The server settings' third-party ad switch reaches the splash ad's check; off until the server says "y". */
    @Test
    public void theServersThirdAdSwitchAllowsTheSplashAd() throws Exception {
        startServer();
        server.putSysSetting("thirdAdSwitch", "y");
        // Until the start has fetched the server settings the switch is off, whatever the server
        // holds.
        assertFalse(AdStatistics.isEnabled());
        StartTest.startToMainScreen();
        await(AdStatistics::isEnabled);
    }

    /**
     * The start deletes an APK whose download was cut off; the server's APK task that fails is
     * downloaded again when the network returns.
     */
    @Test
    public void aCutOffApkIsDeletedAtTheStartAndAFailedApkTaskResumesWhenTheNetworkReturns() throws Exception {
        // Lets the app register its receivers again on this start, among them the one that hears
        // the connectivity broadcast sent below.
        ReflectionHelpers.setStaticField(APP.class, "receiversRegistered", false);
        // A file already lying in the cache's apk folder at start is what the start treats as a
        // cut-off download, and it must be deleted.
        File cut = new File(PATH.getCacheDir(), "apk/cut.apk");
        cut.getParentFile().mkdirs();
        Files.write(cut.toPath(), new byte[]{'P', 'K', 3, 4});
        // the APK's address: a port on which nothing listens yet
        AppServer later = AppServer.start(0);
        int port = later.getPort();
        later.stop();
        startServer();
        // Task 13 names the download update and points it at the dead port. Task 20 then asks for
        // update, whose start is logged as apk_download_start=update.
        server.addTaskMessage(13, 0, "{\"url\":\"http://127.0.0.1:" + port + "/api/soft/apk?version=2.0\",\"name\":\"update\"}");
        server.addTaskMessage(20, 0, "update");
        StartTest.startToMainScreen();
        await(() -> !cut.exists() && BEvent.getEvents().stream()
                .anyMatch(e -> e.name.equals("apk_download_start") && "update".equals(e.params.get("value"))));
        // Gives the failing download time to end and then runs its callbacks, so the missing file
        // shows that the first attempt failed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        File apk = new File(PATH.getCacheDir(), "apk/update.apk");
        assertFalse(apk.exists());

        // A server on the same port now answers the URL saved from task 13.
        later = AppServer.start(port);
        try {
            // The connectivity broadcast is what restarts the failed task, and the wait ends once
            // update.apk has bytes in it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await(() -> apk.length() > 0);
        } finally {
            later.stop();
        }
    }
}
