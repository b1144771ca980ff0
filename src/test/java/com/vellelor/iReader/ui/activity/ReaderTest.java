/*
 * Puts real book files on the shelf and drives the reader with synthetic key and touch events
 * under Robolectric. The checks read the layout core's current chapter index and page text. The
 * static helpers openTwoChapterBook, openBook, key, tap and idle are also used by ReaderIdeaTest
 * and ReaderWindowsTest. Each helper that acts on the reader ends by idling the main looper for 2
 * s, so posted work is done before the caller asserts.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.standin.PluginStandIn;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** The reader: the shelf's book opens in BookBrowserFragment, laid out by the layout core; keys and taps turn pages. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void aShelfBookOpensOnItsFirstPageAndTheVolumeKeysTurnAcrossTheChapters() throws Exception {
        Activity_BookBrowser_TXT reader = openTwoChapterBook("Two Chapters");
        Object top = reader.getCoverFragmentManager().getTopFragment();
        assertTrue(String.valueOf(top), top instanceof BookBrowserFragment);
        // The layout core is a private field of the fragment, read by reflection.
        LayoutCore core = ReflectionHelpers.getField(top, "layoutCore");
        assertTrue(core.isBookOpened());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The first chapter."));
        // Chapter indexes count from zero, so the book opens on its first chapter.
        assertEquals(0, core.getChapIndexCur());

        // One volume-down turn takes the core from chapter index 0 to 1, so each short chapter
        // ends within one page.
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The second chapter."));
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, core.getChapIndexCur());

        // the keys still turn after the screen turns (a configuration change)
        ((BookBrowserFragment) top).onConfigurationChanged(reader.getResources().getConfiguration());
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, core.getChapIndexCur());
    }

    /**
     * The first touch closes the reading guide, which shows the menu; a tap beside it closes it.
     * Taps still turn after the reading settings (request 17) return.
     */
    @Test
    public void tapsOnTheRightAndLeftTurnAcrossTheChaptersOnceTheGuideAndMenuAreClosed() throws Exception {
        Activity_BookBrowser_TXT reader = openTwoChapterBook("Tapped Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();
        // Taps are made at a fifth of the height, away from the middle of the page.
        float y = root.getHeight() / 5f;

        // This first tap closes the guide, which opens window 900000000. The next tap closes it
        // again.
        tap(reader, root.getWidth() / 2f, y);
        assertTrue(control.isShowing(900000000));
        tap(reader, root.getWidth() / 2f, y);
        assertFalse(control.isShowing(900000000));
        assertEquals(0, core.getChapIndexCur());

        // A tap at 90% of the width turns forward. The later tap at 10% turns back.
        tap(reader, root.getWidth() * 0.9f, y);
        assertEquals(1, core.getChapIndexCur());
        ((BookBrowserFragment) fragment).onActivityResult(17, -1, null);
        tap(reader, root.getWidth() * 0.1f, y);
        assertEquals(0, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The first chapter."));
    }

    /** A gift link tapped in the book (the core's link message) opens the book store plugin's gift page for the book and chapter. */
    @Test
    public void aGiftLinkInTheBookOpensTheGiftPage() throws Exception {
        Activity_BookBrowser_TXT reader = openTwoChapterBook("Gift Book");
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        JNIMessageStrs link = new JNIMessageStrs();
        link.str1 = "iReaderGiftSend://1";
        // Hands the link message straight to the highlighter's handler, the handler that receives
        // the core's messages.
        Handler core = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "highLighter"), "handler");
        core.sendMessage(core.obtainMessage(90026, link));
        idle();
        Object page = reader.getCoverFragmentManager().getTopFragment();
        // The gift page opens as a PluginStandIn fragment on top of the reader.
        assertTrue(String.valueOf(page), page instanceof PluginStandIn);
        Bundle args = ((PluginStandIn) page).getArguments();
        assertEquals("SendGiftFragment", args.getString(PluginManager.KEY_SCREEN));
        assertEquals("Gift Book", args.getString("name"));
        assertEquals(1, args.getInt("chapterId"));
    }

    static Activity_BookBrowser_TXT openTwoChapterBook(String name) throws Exception {
        // The text has two chapter headings, each followed by one line.
        return openBook(name, "第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n");
    }

    /** Puts a book of this text on the shelf and opens it from there. */
    static Activity_BookBrowser_TXT openBook(String name, String text) throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // addBooks returns the paths of the new shelf books. The file at the first path is then
        // overwritten with this text.
        String path = ShelfTest.addBooks(name)[0];
        try (FileOutputStream out = new FileOutputStream(path)) {
            // UTF-8 keeps the non-ASCII chapter headings intact.
            out.write(text.getBytes("UTF-8"));
        }
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        // setup() runs the activity through create, start and resume, with the FilePath extra.
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        return reader;
    }

    /**
     * Sends a down event and then an up event, like a full key press.
     */
    static void key(Activity_BookBrowser_TXT reader, int code) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    static void tap(Activity_BookBrowser_TXT reader, float x, float y) {
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is timed 50 ms after the down, which makes a short tap. The long press in
        // ReaderIdeaTest holds instead.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void idle() {
        // Moves the main looper clock ahead 2 s and runs every task that comes due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
