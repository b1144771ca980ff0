/*
 * Exercises the discover tab, slot 2 of the main tabs, with rows served by a local AppServer.
 * openDiscoverTab clicks the tab and then reaches the DiscoverFragment by reflection through the
 * main activity's tab fragment and its slots, and rows returns the container that holds the row
 * views. The first test serves two rows, follows a tap into the online page, and restarts to check
 * which badge stays hidden. The second taps the tab that is already current and reads the last
 * behaviour event it records.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/** The discover tab (MainTabConfig tab 2): its rows from the server, their badges and taps, and a repeated tab tap. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Only the first test starts a server; the second leaves this null, which is why tearDown
     * checks before stopping it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Resets Util's last-click time before the tab click, as the second test also does before
     * tapping again. The fragment has no public getter, so the chain main.mainTabFragment,
     * fragmentSlots[2], fragment is read by reflection; the tv_discover lookup proves its view was
     * inflated.
     */
    private static DiscoverFragment openDiscoverTab(ActivityBookShelf main) {
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MainTabConfig.currentPosition);
        Object tabFragment = ReflectionHelpers.getField(main, "mainTabFragment");
        Object[] slots = ReflectionHelpers.getField(tabFragment, "fragmentSlots");
        DiscoverFragment discover = ReflectionHelpers.getField(slots[2], "fragment");
        assertNotNull(discover.getView().findViewById(R.id.tv_discover));
        return discover;
    }

    private static ViewGroup rows(DiscoverFragment discover) {
        return (ViewGroup) discover.getView().findViewById(R.id.content);
    }

    @Test
    public void rowsFromTheServerShowTheirBadgesAndATapOpensTheUrlAndRemembersTheBadge() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // The number is the row's badge version: d1 carries 2 and no right text, d2 carries 1 and
        // the text NEW.
        server.addDiscoverRow("d1", "Activities", "/act?a=1", 2, null);
        server.addDiscoverRow("d2", "Ranks", "/rank", 1, "NEW");
        // d1's stored value 0 differs from its version 2, so its new badge shows; tapping the row
        // stores 2, which hides the badge after the restart.
        SPHelper.getInstance().setInt("discover_red_point_d1", 0);
        ActivityBookShelf main = StartTest.startToMainScreen();
        DiscoverFragment discover = openDiscoverTab(main);

        ViewGroup rows = rows(discover);
        // Server rows arrive asynchronously, so this waits up to 500 rounds; 4 children means two
        // rows, each followed by a divider, which puts the rows at indexes 0 and 2.
        for (int i = 0; i < 500 && rows.getChildCount() != 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, rows.getChildCount()); // each row is followed by a divider
        ItemLineView first = (ItemLineView) rows.getChildAt(0);
        ItemLineView second = (ItemLineView) rows.getChildAt(2);
        assertTrue((Boolean) ReflectionHelpers.getField(first, "showNewBadge"));
        assertEquals("NEW", ReflectionHelpers.getField(second, "rightText"));

        first.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(com.torbedor.iReader.online.ui.ActivityOnline.class.getName(), opened.getComponent().getClassName());
        // The row's own query /act?a=1 is kept and &pca=discovery is appended to it in the URL
        // handed to ActivityOnline.
        assertTrue(opened.getStringExtra("url"), opened.getStringExtra("url").contains("/act?a=1&pca=discovery"));
        assertEquals(2, SPHelper.getInstance().getInt("discover_red_point_d1", 0));

        // after a restart the seen badge stays hidden; the other one remains
        rows = rows(openDiscoverTab(StartTest.startToMainScreen()));
        for (int i = 0; i < 500 && rows.getChildCount() != 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(first, rows.getChildAt(0));
        first = (ItemLineView) rows.getChildAt(0);
        assertFalse((Boolean) ReflectionHelpers.getField(first, "showNewBadge"));
        assertEquals("NEW", ReflectionHelpers.getField(rows.getChildAt(2), "rightText"));
    }

    @Test
    public void tappingTheDiscoverTabAgainIsHandledByTheDiscoverPresenter() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        DiscoverFragment discover = openDiscoverTab(main);
        // Without this reset, the second tap right after openDiscoverTab's click might not be
        // taken as a new tap.
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap on the current tab should be the latest event, logged with act_type top and the
        // tab position 2 as a string.
        BEvent.Record click = BEvent.getEvents().get(BEvent.getEvents().size() - 1);
        assertEquals("top", click.params.get("act_type"));
        assertEquals("2", click.params.get("cli_res_id"));
    }
}
