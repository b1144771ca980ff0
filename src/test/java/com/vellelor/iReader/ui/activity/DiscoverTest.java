package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The discover tab (MainTabConfig tab 2): its rows, their badges and taps, and a repeated tab tap. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private static final String REPLY = "{\"code\":0,\"msg\":\"\",\"body\":{\"items\":["
            + "{\"id\":\"d1\",\"title\":\"Activities\",\"url\":\"https://service.example/act?a=1\","
            + "\"focus\":{\"showRedPoint\":true,\"version\":2,\"style\":\"focus_style_3\"}},"
            + "{\"id\":\"d2\",\"title\":\"Ranks\",\"url\":\"https://service.example/rank\","
            + "\"focus\":{\"showRedPoint\":true,\"version\":1,\"style\":\"focus_style_4\",\"text\":\"NEW\"}}]}}";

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
    public void rowsShowTheirBadgesAndATapOpensTheUrlAndRemembersTheBadge() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        DiscoverFragment discover = openDiscoverTab(main);
        DiscoverPresenter presenter = ReflectionHelpers.getField(discover, "mPresenter");
        SPHelper.getInstance().setInt("discover_red_point_d1", 0);

        // a server error keeps the rows and tells the user
        presenter.onHttpEvent(null, 5, "{\"code\":40001,\"msg\":\"busy\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("busy", ShadowToast.getTextOfLatestToast());

        presenter.onHttpEvent(null, 5, REPLY);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = rows(discover);
        assertEquals(4, rows.getChildCount()); // each row is followed by a divider
        ItemLineView first = (ItemLineView) rows.getChildAt(0);
        ItemLineView second = (ItemLineView) rows.getChildAt(2);
        assertTrue((Boolean) ReflectionHelpers.getField(first, "showNewBadge"));
        assertEquals("NEW", ReflectionHelpers.getField(second, "rightText"));

        first.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(com.torbedor.iReader.online.ui.ActivityOnline.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url"), opened.getStringExtra("url").contains("/act?a=1&pca=discovery"));
        assertEquals(2, SPHelper.getInstance().getInt("discover_red_point_d1", 0));

        // the seen badge stays hidden when the rows are built again; the other one remains
        assertTrue(presenter.isCacheAvailable(REPLY));
        shadowOf(Looper.getMainLooper()).idle();
        first = (ItemLineView) rows.getChildAt(0);
        assertFalse((Boolean) ReflectionHelpers.getField(first, "showNewBadge"));
        assertEquals("NEW", ReflectionHelpers.getField(rows.getChildAt(2), "rightText"));
    }

    @Test
    public void tappingTheDiscoverTabAgainIsHandledByTheDiscoverPresenter() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        DiscoverFragment discover = openDiscoverTab(main);
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BEvent.Record click = BEvent.getEvents().get(BEvent.getEvents().size() - 1);
        assertEquals("top", click.params.get("act_type"));
        assertEquals("2", click.params.get("cli_res_id"));
    }
}
