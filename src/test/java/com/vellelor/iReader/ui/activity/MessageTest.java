/*
 * Drives the signed-in app's mine tab and message centre against a local AppServer, and checks the
 * main screen's night row and home-key handling. Each server test first points the app at the
 * server and stores a signed-in account. It then adds messages on the server, starts to the main
 * screen through StartTest and reads state from view fields through reflection. Replies come back
 * while the test runs, so checks go through await, which keeps running the main looper until a
 * condition holds. idle only moves the looper's clock on by half a second.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The message centre from the mine tab, the mine row's red point, the night row and the home key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class MessageTest {

    /**
     * Set only by startServerSignedIn, so it stays null in the night-row and home-key tests;
     * tearDown checks for that.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Account is a singleton that lives across tests; signing out and clearing its prefs field
        // keeps the next test from starting as this one's user.
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /** Starts the server replacement, points the app at it and signs {@code user} in. */
    private void startServerSignedIn(String user) throws Exception {
        // The port is read back with getPort below, so the host string names the port the server
        // actually holds.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        // The host is written first and the config reloaded after; reloading before the write
        // would leave the app on its earlier host.
        DebugConfig.reload();
        // Clearing the singleton's cached prefs before the account file is written keeps a store
        // from an earlier test from shadowing the new values.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // The signed-in state must be stored before startToMainScreen, since the main screen reads
        // it as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", user).putString("session_id", "s1").putBoolean("logged_in", true).commit();
    }

    @Test
    public void theMessageCentreListsMarksReadAndDeletesAndTheRedPointFollows() throws Exception {
        startServerSignedIn("reader8");
        // Two notices for one user; the list is expected to show the later one, Update, above
        // Welcome.
        server.addMessage("reader8", "notice", "Welcome", "hello");
        server.addMessage("reader8", "notice", "Update", "new version");

        ActivityBookShelf main = StartTest.startToMainScreen();
        MineFragment mine = openMineTab(main);
        final View msgRow = mine.getView().findViewById(R.id.me_list_item_msg);
        // The red point appears only once the server's messages have been counted, so this waits
        // rather than asserts.
        await(() -> ReflectionHelpers.<Boolean>getField(msgRow, "hasRedPoint"));

        Util.resetLastClickTime();
        msgRow.performClick();
        idle();
        // The centre opens as the top cover fragment, and the first page in its fragments list
        // holds the notice list.
        MessageFragment centre = (MessageFragment) main.getCoverFragmentManager().getTopFragment();
        List<?> pages = ReflectionHelpers.getField(centre, "fragments");
        final RecyclerView list = ((android.support.v4.app.Fragment) pages.get(0)).getView().findViewById(R.id.list_view);
        await(() -> titles(list).equals(Arrays.asList("Update", "Welcome")));

        // a tap reads a message; the edit menu picks the other and deletes it
        list.getChildAt(0).performClick();
        // The server's own listing must change after the tap, which shows the read reached the
        // server and not only the row.
        await(() -> server.messages("reader8", "notice").equals(Arrays.asList("Update", "Welcome *")));
        ZYToolbar toolbar = ReflectionHelpers.getField(centre, "mToolbar");
        // The menu action below proves little unless the toolbar is attached; a detached toolbar
        // could handle it while nothing is on screen.
        assertTrue("the toolbar is on the screen", toolbar.getParent() != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_msg_edit, 0));
        idle();
        // In edit mode a tap picks the row instead of opening it, so the delete view then removes
        // only Welcome.
        list.getChildAt(1).performClick();
        idle();
        ReflectionHelpers.<MessageBottomNavigationLayout>getField(centre, "bottomNavLayout").getDeleteView().performClick();
        await(() -> titles(list).equals(Arrays.asList("Update")));
        // The server is checked too, so a row dropped only on screen fails here.
        assertEquals(Arrays.asList("Update"), server.messages("reader8", "notice"));

        // Leaving the centre is what clears the count; the red point is read only after
        // MsgCenterManager reports no messages.
        main.onBackPressed();
        idle();
        assertTrue(main.getCoverFragmentManager().getTopFragment() != centre);
        await(() -> !MsgCenterManager.getInstance().hasMsgNum());
        assertFalse(ReflectionHelpers.<Boolean>getField(msgRow, "hasRedPoint"));
    }

    /** An unread message on the community list shows its count in the tip above the mine tab. */
    @Test
    public void anUnreadCommunityMessageShowsTheTipAboveTheMineTab() throws Exception {
        startServerSignedIn("reader9");
        server.addMessage("reader9", "message", "Liked", "your idea was liked");

        ActivityBookShelf main = StartTest.startToMainScreen();
        // A server message of type "message" is counted under "community"; the wait ends when that
        // count is exactly 1.
        await(() -> MsgCenterManager.getInstance().getMsgNumForType("community") == 1);
        View decor = main.getWindow().getDecorView();
        // One full measure, layout and draw at the configured 1080 by 1920 size runs before the
        // tab click.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        idle();
        // The tip belongs to the main tab fragment, not to tab 0's page, so it is read from
        // mainTabFragment.
        View tip = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainTabFragment"), "communityTipLayout");
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(Arrays.asList("1"), StartTest.texts(tip));
    }

    @Test
    public void theNightRowSwitchesWhenTappedBeforeItWasDrawn() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        MineFragment mine = openMineTab(main);
        // The current mode is read first and only its flip is checked, so the test holds whichever
        // mode an earlier test left.
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        Util.resetLastClickTime();
        // The click comes before any frame is drawn; the draw afterwards must not undo the switch.
        mine.getView().findViewById(R.id.me_list_item__nightmode).performClick();
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    @Test
    public void theHomeKeyLeavesTheTimeTheMainScreenReads() throws Exception {
        StartTest.startToMainScreen();
        long before = System.currentTimeMillis();
        // With no stored time the default 0 below fails the range check, so a pass means this
        // broadcast wrote it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        long pressed = SPHelperTemp.getInstance().getLong("sp_home_key", 0);
        assertTrue(pressed >= before && pressed <= System.currentTimeMillis());
    }

    /**
     * Tab 3 is the mine tab; its fragment comes from slot 3 of the tab fragment, as in
     * MineTest.openMineTab but without its position check.
     */
    private static MineFragment openMineTab(ActivityBookShelf main) {
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(3).performClick();
        idle();
        Object tabFragment = ReflectionHelpers.getField(main, "mainTabFragment");
        Object[] slots = ReflectionHelpers.getField(tabFragment, "fragmentSlots");
        return ReflectionHelpers.getField(slots[3], "fragment");
    }

    /** The titles of the list's message rows, as the screen lays them out. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = StartTest.texts(list.getChildAt(i));
            if (texts.size() > 1) {
                out.add(texts.get(0).replace("\u2713 ", ""));
            }
        }
        return out;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running posted and delayed tasks due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, so a condition gets at least 10
        // seconds of real time before failing with "condition not reached".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
