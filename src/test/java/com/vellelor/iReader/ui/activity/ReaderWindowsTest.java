/*
 * Opens a book, taps the middle of the page to show the reading menu, and clicks menu entries by
 * their labels to reach the progress, brightness and font windows. Each test then checks
 * LayoutCore's private fields, the read config that ConfigMgr shares, or the window's attributes.
 * PrivilegeManager and ConfigMgr are singletons that outlive a test, so tests that grant VIP or
 * change the screen direction depend on tearDown resetting both.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import privilege.PrivilegeManager;

/** The reading menu's progress, brightness and font windows each change what the core or the window is given. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWindowsTest {

    @Test
    public void progressJumpBrightnessAndFontSizeWindowsChangeTheReadersConfig() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Window Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        View root = reader.getWindow().getDecorView();

        // progress: the next-chapter jump moves the core to the second chapter
        openMenuItem(reader, root, "进度");
        click(root, "下一章");
        // The core's chapIndex field is read directly, by reflection.
        assertEquals(1, (int) ReflectionHelpers.getField(core, "chapIndex"));

        // brightness: the slider sets the reader's brightness, applied to the window
        ReaderTest.key(reader, KeyEvent.KEYCODE_BACK);
        openMenuItem(reader, root, "亮度");
        SeekBar seek = findSeekBar(root);
        assertNotNull(StartTest.texts(root).toString(), seek);
        // setProgress alone is not treated as the user's move, so the listener is then called
        // directly with fromUser set to true.
        seek.setProgress(70);
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(seek, "mOnSeekBarChangeListener")
                .onProgressChanged(seek, 70, true);
        ReaderTest.idle();
        // A slider value of 70 is expected to become a brightness of 0.8, both in the config and
        // in the window.
        assertEquals(0.8f, ConfigMgr.getInstance().getReadConfig().mBrightness, 0.001f);
        assertEquals(0.8f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        // font size: A+ enlarges the core's font
        ReaderTest.key(reader, KeyEvent.KEYCODE_BACK);
        openMenuItem(reader, root, "字体");
        // The core's font size is read before A+ is clicked, so the two values can be compared.
        float size = ReflectionHelpers.getField(core, "fontSize");
        click(root, "A+");
        assertNotEquals(size, (float) ReflectionHelpers.getField(core, "fontSize"), 0.001f);
    }

    /** After the slider moves, the brightness panel's 系统 switch shows off and its first tap turns it on; its eye button toggles eye protection. */
    @Test
    public void theBrightnessPanelsSystemSwitchShowsTheSlidersChangeAndItsEyeButtonWorks() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Bright Book");
        View root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "亮度");
        SeekBar seek = findSeekBar(root);
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(seek, "mOnSeekBarChangeListener")
                .onProgressChanged(seek, 40, true);
        ReaderTest.idle();
        View sys = StartTest.find(root, "系统");
        assertFalse(sys.isSelected());
        click(root, "系统");
        assertTrue(sys.isSelected());
        // A window brightness of -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the
        // screen follows the system brightness.
        assertEquals(-1f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        boolean eyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // The eye button has no text, so it is found by its tag.
        root.findViewWithTag("PROTECT_EYES").performClick();
        assertEquals(!eyes, ConfigMgr.getInstance().getReadConfig().mProtectEyes);
    }

    /** Back with the font panel open (it replaced the menu) closes the panel and leaves the book open. */
    @Test
    public void backFromAPanelClosesThePanelAndKeepsTheBookOpen() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Back Book");
        WindowControl control = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "mControl");
        View root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        // The font window replaces the menu, so only window 900000001 shows here.
        assertTrue(control.isShowing(900000001));
        ReaderTest.key(reader, KeyEvent.KEYCODE_BACK);
        assertFalse(control.isShowing(900000001));
        assertFalse(control.isShowing(900000000));
        assertFalse(reader.isFinishing());
    }

    /** The font window's more panel: its page effect reaches the core. */
    @Test
    public void theFontWindowsMorePanelSetsThePageEffect() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Effect Book");
        LayoutCore core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        View root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        click(root, "更多");
        click(root, "覆盖");
        // 覆盖 sets effect mode 2 both in the core and in the saved config.
        assertEquals(2, (int) ReflectionHelpers.getField(core, "effectMode"));
        assertEquals(2, ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    /**
     * Auto-read (a VIP's, from the more panel) turns a page every 5 s at the default speed; a tap
     * in the middle opens its window, which holds it, and the window's stop ends it.
     */
    @Test
    public void autoReadTurnsThePagesUntilItsWindowStopsIt() throws Exception {
        // Grants privileges that expire a day from now, counted in epoch seconds, so that
        // auto-read is allowed.
        PrivilegeManager.getInstance().updatePrivilegeFields(1, System.currentTimeMillis() / 1000 + 86400, "", "", "");
        Activity_BookBrowser_TXT reader = ReaderTest.openBook("Auto Book",
                "第1章 One\nOne.\n第2章 Two\nTwo.\n第3章 Three\nThree.\n");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        click(root, "更多");
        // The label is a child of the clickable row, so the click goes to its parent.
        click(root, (View) StartTest.find(root, "自动阅读").getParent());
        assertTrue(core.mIsAutoScrolling);
        idleFor(4);
        assertEquals(1, core.getChapIndexCur());

        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        assertTrue(control.isShowing(900000001));
        // While the auto-read window is open, 10 s pass without the chapter changing.
        idleFor(10);
        assertEquals(1, core.getChapIndexCur());
        click(root, "退出自动阅读");
        assertFalse(core.mIsAutoScrolling);
        // After the window's stop is clicked, 10 more seconds pass and the page still does not
        // turn.
        idleFor(10);
        assertEquals(1, core.getChapIndexCur());
    }

    /**
     * A book opens in portrait; the more panel's 横屏 sends a non-VIP to the privilege page and
     * leaves portrait, and turns a VIP's book to landscape and back, which the next book opens in.
     */
    @Test
    public void aBookOpensInPortraitAndLandscapeIsAVipsOwn() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String[] books = ShelfTest.addBooks("Portrait Book", "Landscape Book", "Next Book");
        Activity_BookBrowser_TXT reader = ReaderCloseTest.open(main, books[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        View root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        click(root, "更多");
        // Drains the activities started before this point, so the next check sees only what 横屏
        // starts.
        while (shadowOf(reader).getNextStartedActivity() != null) {
            // the screens started before
        }
        click(root, (View) StartTest.find(root, "横屏").getParent());
        idleFor(1);
        // For a non-VIP, 横屏 starts another activity and the orientation stays portrait.
        assertNotNull(shadowOf(reader).getNextStartedActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());

        PrivilegeManager.getInstance().updatePrivilegeFields(1, System.currentTimeMillis() / 1000 + 86400, "", "", "");
        reader = ReaderCloseTest.open(main, books[1]);
        root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        click(root, "更多");
        click(root, (View) StartTest.find(root, "横屏").getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        // The next book opens in landscape, which shows that the orientation is kept in the
        // config.
        reader = ReaderCloseTest.open(main, books[2]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());

        // the same item turns a landscape book back to portrait, which the next book opens in
        root = reader.getWindow().getDecorView();
        openMenuItem(reader, root, "字体");
        click(root, "更多");
        // The item's label follows the current orientation, so the test picks whichever label is
        // shown.
        View item = StartTest.find(root, reader.isScreenPortrait() ? "横屏" : "竖屏");
        click(root, (View) item.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        // Reopening the first book after switching back gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ReaderCloseTest.open(main, books[0]).getRequestedOrientation());
    }

    @After
    public void tearDown() {
        PrivilegeManager.getInstance().reset();
        // Resets the screen direction so that a landscape setting made here does not carry over to
        // later tests.
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(0);
    }

    /**
     * Advances the main looper clock by whole seconds and runs what comes due, for the auto-read
     * timing checks.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A tap in the middle of the page opens the reading menu, then the entry with the given label
     * is clicked.
     */
    private static void openMenuItem(Activity_BookBrowser_TXT reader, View root, String label) {
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        click(root, label);
    }

    private static void click(View root, String label) {
        View v = StartTest.find(root, label);
        // On failure the message lists every text in the window.
        assertNotNull(label + " in " + StartTest.texts(root), v);
        click(root, v);
    }

    private static void click(View root, View v) {
        v.performClick();
        ReaderTest.idle();
    }

    /**
     * Matches only SeekBars that are shown. Children are searched from last to first, so a later
     * sibling's slider is found before an earlier one's.
     */
    private static SeekBar findSeekBar(View v) {
        if (v instanceof SeekBar && v.isShown()) {
            return (SeekBar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
}
