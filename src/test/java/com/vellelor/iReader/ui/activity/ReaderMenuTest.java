/*
 * Robolectric tests of the reading menu that a centre tap on the page shows. The first test checks
 * that the night item changes the layout core's background colour and that a back key pair hides
 * the menu. The second points the custom host at a local AppServer, picks entry 3 of the menu's
 * more list through ReaderCatalogTest.pickMore, and builds the ActivityOnline that this starts.
 * Its web view is replaced by the PostingWebView shadow, so the report form really reaches the
 * server.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;

import server.AppServer;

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

        // The centre tap shows window 900000000, the menu that the night item is looked up in.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertTrue(control.isShowing(900000000));

        // The colour is read before the click, so the check only needs it to differ, not to match
        // a given colour.
        int bg = ReflectionHelpers.getField(core, "bgColor");
        View night = StartTest.find(root, "夜间");
        assertNotNull(StartTest.texts(root).toString(), night);
        night.performClick();
        ReaderTest.idle();
        assertNotEquals(bg, (int) ReflectionHelpers.getField(core, "bgColor"));

        // Back is sent as a down and up pair, as a real key press is.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ReaderTest.idle();
        assertFalse(control.isShowing(900000000));
    }

    /** The menu's more → 举报 opens the report page in the app's web screen, which posts the book and its page to it. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void theMoreMenusReportPostsTheBookToTheReportPage() throws Exception {
        // Stopped in finally so a failed assertion does not leave the server running for later
        // tests.
        AppServer server = AppServer.start(0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                    .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
            DebugConfig.reload();
            Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("ReportedBook");
            View root = reader.getWindow().getDecorView();
            ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
            while (shadowOf(reader).getNextStartedActivity() != null) {
                // the screens started before
            }
            // Entry index 3 of the more list starts the report page.
            ReaderCatalogTest.pickMore(root, 3);
            Intent page = shadowOf(reader).getNextStartedActivity();
            assertEquals(ActivityOnline.class.getName(), page.getComponent().getClassName());
            // setup runs the activity through create, start and resume, so the shadowed postUrl
            // has run by the time the next line reads the server's reports.
            Robolectric.buildActivity(ActivityOnline.class, page).setup();
            assertEquals(1, server.bookReports().size());
            // The assertion message is the recorded report body, so a failure shows what was
            // posted.
            assertTrue(server.bookReports().get(0), server.bookReports().get(0).contains("bname=ReportedBook"));
        } finally {
            server.stop();
        }
    }

    /** A web view that sends the form it is asked to post, as a browser would (Robolectric's sends nothing). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] postData) throws Exception {
            // Replaces Robolectric's no-op postUrl with a real HTTP request to the URL.
            HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            // With output enabled, HttpURLConnection sends the request as a POST with postData as
            // the body.
            connection.setDoOutput(true);
            connection.getOutputStream().write(postData);
            // getResponseCode sends the request and waits for the reply; anything other than 200
            // fails the assertion.
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        }
    }
}
