/*
 * Robolectric tests of the store tab against a local AppServer, which the app is pointed at
 * through a custom-host preference. They cover channel layouts that are saved, fetched, kept when
 * a fetch fails and persisted after editing, scrolling back on re-tap, the category page's signed
 * address and the search hint; the last test draws the barcode viewfinder and feeds one camera
 * preview frame. In setUp each test gets a fresh ChannelManager singleton and a server seeded with
 * three channels, and tearDown removes the host and resets the singleton again. Tests reach the
 * store through StartTest.startToMainScreen and openStore, read private fields by reflection, and
 * poll with await while the app's network replies arrive on other threads.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.thirdplatform.barcode.ui.CameraPreviewCallback;
import com.torbedor.iReader.thirdplatform.barcode.ui.ViewfinderView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import camera.CameraManager;
import server.AppServer;

/** The store tab (MainTabConfig tab 1): its channels saved and served, re-tap, category, search words; the barcode views. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * A saved layout in channel_info form: the user's two channels under my, none under more, and
     * updateTime 1000. Its first channel name appears on no server channel, so the tests can tell
     * which source the strip shows.
     */
    private static final String SAVED = "{\"my\":[{\"id\":\"mine\",\"name\":\"我的频道\",\"url\":\"/store/channel?id=mine\"},"
            + "{\"id\":\"boys\",\"name\":\"男频\",\"url\":\"/store/channel?id=boys\"}],\"more\":[],\"updateTime\":1000}";

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // The server's port is read back with getPort, both for the host preference and for the
        // expected page addresses.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        // Reloaded so the changed host preference applies to this test's requests.
        DebugConfig.reload();
        newProcess();
        // a returning user: the channels are fetched at the start
        GuideHelper.saveGuideVersion(Device.APP_UPDATE_VERSION);
        // Channels added with true are the ones the server's reply puts in the strip (boys and
        // girls); comics, added with false, appears only in the manager's add grid, as the tests
        // below expect.
        server.addChannel("boys", "男频", true);
        server.addChannel("girls", "女频", true);
        server.addChannel("comics", "漫画", false);
    }

    @After
    public void tearDown() {
        server.stop();
        // later tests get the default host and channels of their own
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().remove("com.torbedor.iReader.custom_host").commit();
        DebugConfig.reload();
        newProcess();
    }

    /** The channel model as a new process has it. */
    private static void newProcess() {
        // Swaps in a ChannelManager built through its constructor by reflection, dropping channels
        // loaded by an earlier start; the channel_store preferences keep whatever was saved.
        ReflectionHelpers.setStaticField(ChannelManager.class, "INSTANCE", ReflectionHelpers.callConstructor(ChannelManager.class));
    }

    /**
     * Writes a layout to the place the app reads it from, channel_info in the channel_store
     * preferences, before the start runs.
     */
    private static void save(String layout) {
        RuntimeEnvironment.getApplication().getSharedPreferences("channel_store", Context.MODE_PRIVATE)
                .edit().putString("channel_info", layout).commit();
    }

    private static String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("channel_store", Context.MODE_PRIVATE).getString("channel_info", "");
    }

    /**
     * Polls for up to 500 rounds of 10 ms real sleep plus 20 ms simulated time, about 5 s of real
     * time. It returns silently on timeout, so each caller asserts its condition afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Taps tab 1 and returns that tab's BookLibraryFragment from slot 1 of the main tab fragment's
     * private fragmentSlots array. The click guard is reset first because the start's own click
     * happened at the same simulated time.
     */
    private static BookLibraryFragment openStore(ActivityBookShelf main) {
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainTabConfig.currentPosition);
        Object[] slots = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainTabFragment"), "fragmentSlots");
        return ReflectionHelpers.getField(slots[1], "fragment");
    }

    private static List<String> channels(BookLibraryFragment store) {
        return StartTest.texts(store.getView().findViewById(R.id.channel_strip));
    }

    private static ChannelPagerAdapter pages(BookLibraryFragment store) {
        return ReflectionHelpers.getField(store, "channelAdapter");
    }

    @Test
    public void theStoreShowsTheSavedChannelsThenTheServers() throws Exception {
        save(SAVED);
        // Holding the replies keeps the server's channels from reaching the start, so the store
        // first shows the saved layout.
        server.holdChannels(true);
        BookLibraryFragment store = openStore(StartTest.startToMainScreen());
        assertEquals(Arrays.asList("我的频道", "男频"), channels(store));

        // Once the replies are released, the server's two channels replace the saved ones in the
        // strip.
        server.holdChannels(false);
        await(() -> channels(store).equals(Arrays.asList("男频", "女频")));
        assertEquals(Arrays.asList("男频", "女频"), channels(store));
        // the first channel's relative page address is opened on the server
        await(() -> pages(store).getCurrentFragment() != null);
        String page = ((WebFragment) pages(store).getCurrentFragment()).getPageKey();
        // The page key must be the server address plus the channel's relative url, followed by &
        // and the parameters the app appends.
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.getPort() + "/store/channel?id=boys&"));
    }

    @Test
    public void aFailedChannelReplyKeepsTheUsersLayout() throws Exception {
        save(SAVED);
        server.setChannelsAvailable(false);
        BookLibraryFragment store = openStore(StartTest.startToMainScreen());
        // The current list object is kept so the rebuild can be detected by identity rather than
        // content, because after a failed reply the content stays the same.
        List<?> shown = pages(store).getChannels();
        // the reply is taken in and the store rebuilt
        await(() -> pages(store).getChannels() != shown);
        assertEquals(Arrays.asList("我的频道", "男频"), channels(store));
        // The saved preference still holds the user's layout, and no save request reached the
        // server.
        assertTrue(saved(), saved().contains("我的频道"));
        assertEquals(0, server.hits("/zybk/api/channel/save"));
    }

    @Test
    public void aChannelAddedInTheManagerIsStillThereAfterARestart() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookLibraryFragment store = openStore(main);
        await(() -> channels(store).equals(Arrays.asList("男频", "女频")));

        // Opens the channel manager as the top cover fragment; its add grid must offer only the
        // channel the server added with false.
        store.getView().findViewById(R.id.iv_more_channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChannelManagerFragment manager = (ChannelManagerFragment) main.getCoverFragmentManager().getTopFragment();
        AdapterView<?> more = (AdapterView<?>) manager.getView().findViewById(R.id.grid_add_channel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("漫画"), StartTest.texts(more));
        Util.resetLastClickTime();
        // performItemClick adds the grid's first item, and the manager's back press then closes it
        // so the store strip is rebuilt with three channels.
        more.performItemClick(more.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.onBackPress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("男频", "女频", "漫画"), channels(store));

        // A new ChannelManager stands for a restart: the added channel must come back from the
        // saved layout at once and must still be there after the server's reply is taken in.
        newProcess();
        BookLibraryFragment again = openStore(StartTest.startToMainScreen());
        assertEquals(Arrays.asList("男频", "女频", "漫画"), channels(again));
        List<?> shown = pages(again).getChannels();
        await(() -> pages(again).getChannels() != shown);
        assertEquals(Arrays.asList("男频", "女频", "漫画"), channels(again));
    }

    @Test
    public void reTappingTheStoreTabScrollsThePageToTheTop() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookLibraryFragment store = openStore(main);
        await(() -> pages(store).getCurrentFragment() != null);
        View page = ((WebFragment) pages(store).getCurrentFragment()).getWebView();
        // Scrolls the channel's WebView 800 px down; re-tapping the already current store tab must
        // bring it back to 0 within 600 ms of simulated time.
        page.scrollTo(0, 800);

        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, page.getScrollY());
    }

    @Test
    public void theCategoryOpensOnTheConfiguredHostWithTheAppsParameters() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookLibraryFragment store = openStore(main);
        store.getView().findViewById(R.id.tv_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String page = ((WebFragment) main.getCoverFragmentManager().getTopFragment()).getPageKey();
        // The category page opens as a WebFragment on the cover, on the custom host, with the
        // user, p1, timestamp and sign parameters in its address.
        assertTrue(page, page.startsWith("http://127.0.0.1:" + server.getPort() + "/zybk/category/index?user="));
        assertTrue(page, page.contains("&p1=") && page.contains("&timestamp=") && page.contains("&sign="));
    }

    @Test
    public void theServersSearchWordsAreTheSearchBoxsHint() throws Exception {
        // mSearchKeys is a static list, so it is cleared to keep keys from an earlier test from
        // ending the wait early.
        APP.mSearchKeys.clear();
        server.putConfigMessage(12, "[\"三体\"]");
        ActivityBookShelf main = StartTest.startToMainScreen();
        await(() -> !APP.mSearchKeys.isEmpty());
        // the hint is picked when the store shows: from the shelf to the store
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        BookLibraryFragment store = openStore(main);
        assertEquals("三体", ((android.widget.EditText) store.getView().findViewById(R.id.et_search_input_view)).getHint().toString());
    }

    @Test
    public void theViewfinderDrawsTheFrameAndThePreviewCallbackHandsAFrameOn() {
        Context context = RuntimeEnvironment.getApplication();
        // The framing rect comes from the CameraManager singleton, and the canvas below is sized
        // around it.
        Rect frame = CameraManager.getInstance().getFramingRect();
        final List<Object[]> rects = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Records each drawRect call as its rectangle and paint colour in draw order;
                // other drawing calls are not recorded.
                rects.add(new Object[] {new Rect((int) left, (int) top, (int) right, (int) bottom), paint.getColor()});
            }

            // A width of right+left and a height of bottom+top give the frame equal margins on
            // both sides: a frame from x 100 to 500 yields width 600, which leaves 100 on the
            // right.
            @Override
            public int getWidth() {
                return frame.right + frame.left;
            }

            @Override
            public int getHeight() {
                return frame.bottom + frame.top;
            }
        };
        new ViewfinderView(context, null).onDraw(canvas);
        int mask = context.getResources().getColor(R.color.barcode_viewfinder_mask_color);
        int corner = context.getResources().getColor(R.color.barcode_corner_color);
        // Draw order is checked by index: 0 is the shade above the frame, 3 is the last of the
        // four shades, and 4 is the first corner bar, at the frame's top-left in the corner
        // colour.
        assertEquals(new Rect(0, 0, canvas.getWidth(), frame.top), rects.get(0)[0]);
        assertEquals(mask, rects.get(3)[1]);
        assertEquals(frame.left, ((Rect) rects.get(4)[0]).left);
        assertEquals(frame.top, ((Rect) rects.get(4)[0]).top);
        assertEquals(corner, rects.get(4)[1]);
        assertEquals(13, rects.size()); // 4 shades, 8 corner bars, the laser line

        final List<Message> got = new ArrayList<>();
        // Message.obtain copies each message because the looper recycles the original after
        // dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));
        CameraPreviewCallback callback = new CameraPreviewCallback(false);
        // The callback is to send frames to this handler with what 7.
        callback.setHandler(handler, 7);
        Camera camera = Camera.open();
        camera.setPreviewCallback(callback);
        byte[] preview = new byte[16];
        // The shadow camera calls the registered callback with the 16-byte buffer as the frame.
        shadowOf(camera).invokePreviewCallback(preview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(7, got.get(0).what);
        // The frame array itself is passed on, not a copy, and arg1 and arg2 carry the preview
        // width and height from the camera parameters.
        assertSame(preview, got.get(0).obj);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(size.width, got.get(0).arg1);
        assertEquals(size.height, got.get(0).arg2);
    }
}
