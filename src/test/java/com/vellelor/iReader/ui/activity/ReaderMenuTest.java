package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The reading menu: a centre tap opens it, its night item changes the core's config, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

    @Test
    public void aCentreTapOpensTheMenuItsNightItemRecoloursThePageAndBackClosesIt() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Menu Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();

        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertTrue(control.isShowing(900000000));

        int bg = ReflectionHelpers.getField(core, "bgColor");
        View night = StartTest.find(root, "夜间");
        assertNotNull(StartTest.texts(root).toString(), night);
        night.performClick();
        ReaderTest.idle();
        assertNotEquals(bg, (int) ReflectionHelpers.getField(core, "bgColor"));

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ReaderTest.idle();
        assertFalse(control.isShowing(900000000));
    }

    /** The menu's more → 举报 opens the report page in the app's web screen, the book and its page posted to it. */
    @Test
    public void theMoreMenusReportOpensTheReportPageWithTheBookPosted() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("ReportedBook");
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        while (shadowOf(reader).getNextStartedActivity() != null) {
            // the screens started before
        }
        ReaderCatalogTest.pickMore(root, 3);
        Intent page = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(URL.URL_BOOK_REPORT));
        assertTrue(page.getStringExtra("postData"), page.getStringExtra("postData").contains("bname=ReportedBook"));
    }
}
