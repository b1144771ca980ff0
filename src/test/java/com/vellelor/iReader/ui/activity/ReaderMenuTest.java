package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** The reading menu: a centre tap opens it, its night item changes the core's config, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

    @Test
    public void aCentreTapOpensTheMenuItsNightItemRecoloursThePageAndBackClosesIt() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks("Menu Book")[0];
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n".getBytes("UTF-8"));
        }
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();

        tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertTrue(control.isShowing(900000000));

        int bg = ReflectionHelpers.getField(core, "bgColor");
        View night = StartTest.find(root, "夜间");
        assertNotNull(StartTest.texts(root).toString(), night);
        night.performClick();
        idle();
        assertNotEquals(bg, (int) ReflectionHelpers.getField(core, "bgColor"));

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(control.isShowing(900000000));
    }

    private static void tap(Activity_BookBrowser_TXT reader, float x, float y) {
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
