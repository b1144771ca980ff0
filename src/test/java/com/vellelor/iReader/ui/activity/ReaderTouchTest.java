package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.WindowManager;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** A rotation keeps the open book and the screen-on timer. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTouchTest {

    @Test
    public void aRotationKeepsTheOpenBookAndTheScreenGoesOffAfterItsTimer() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> controller = open("Turn Book");
        Activity_BookBrowser_TXT reader = controller.get();
        Configuration land = new Configuration(reader.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        idle(2000);
        assertSame(reader, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, reader.getResources().getConfiguration().orientation);
        LayoutCore core = core(reader);
        assertTrue(core.isBookOpened());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The first chapter."));

        reader.restScreenOn();
        assertTrue(keptOn(reader));
        idle(5 * 60 * 1000L + 1000);
        assertFalse(keptOn(reader));
    }

    private static ActivityController<Activity_BookBrowser_TXT> open(String name) throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks(name)[0];
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n".getBytes("UTF-8"));
        }
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        ActivityController<Activity_BookBrowser_TXT> controller =
                Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
        idle(2000);
        return controller;
    }

    private static LayoutCore core(Activity_BookBrowser_TXT reader) {
        return ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
    }

    private static boolean keptOn(Activity_BookBrowser_TXT reader) {
        return (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
