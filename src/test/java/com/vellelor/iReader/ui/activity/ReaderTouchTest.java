/*
 * Robolectric tests of the reader across a rotation and over long reading times. open builds the
 * reader from a shelf book, like ReaderTest.openBook, but returns the ActivityController so a test
 * can drive configuration changes and pause, stop, restart and resume. Time passes by advancing
 * the main looper with idle, so timers of minutes run at once. keptOn reads FLAG_KEEP_SCREEN_ON
 * from the window attributes to observe the screen-on timer.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** A rotation keeps the open book and the screen-on timer; the rest reminder shows after its interval. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTouchTest {

    @Test
    public void aRotationKeepsTheOpenBookAndTheScreenGoesOffAfterItsTimer() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> controller = open("Turn Book");
        Activity_BookBrowser_TXT reader = controller.get();
        Configuration land = new Configuration(reader.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape copy of the current configuration is fed to the controller.
        controller.configurationChange(land);
        idle(2000);
        // assertSame shows that the controller kept the same activity instead of recreating it, so
        // the open book and its core are the ones from before.
        assertSame(reader, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, reader.getResources().getConfiguration().orientation);
        LayoutCore core = core(reader);
        assertTrue(core.isBookOpened());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The first chapter."));

        // restScreenOn sets the keep-screen-on flag, and the check runs before any looper time
        // passes.
        reader.restScreenOn();
        assertTrue(keptOn(reader));
        // 5 × 60 × 1000 + 1000 = 301000 ms, one second past five minutes, after which the flag
        // must be cleared.
        idle(5 * 60 * 1000L + 1000);
        assertFalse(keptOn(reader));
    }

    /** The rest reminder chosen in the reading settings (font panel, 设置) shows after that much reading. */
    @Test
    public void theRestReminderChosenInTheReadingSettingsShowsAfterItsInterval() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> controller = open("Rest Book");
        Activity_BookBrowser_TXT reader = controller.get();
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        // A centre tap shows the menu, 字体 opens the font panel, and its 设置 starts
        // ActivityReaderSetting.
        StartTest.find(root, "字体").performClick();
        idle(2000);
        StartTest.find(root, "设置").performClick();
        idle(2000);
        Intent settings = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityReaderSetting.class.getName(), settings.getComponent().getClassName());
        // The reader is paused and stopped as it would be when the settings screen covers it.
        controller.pause().stop();

        ActivityController<ActivityReaderSetting> setting = Robolectric.buildActivity(ActivityReaderSetting.class, settings).setup();
        ListView list = setting.get().findViewById(android.R.id.list);
        int row = 0;
        // Scans the preference rows by title until 休息提醒; the loop has no bound, so it relies on
        // that row being present.
        while (!"休息提醒".equals(String.valueOf(((Preference) list.getItemAtPosition(row)).getTitle()))) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        // Picks the dialog item at index 1 for the rest reminder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the list dismisses its dialog through a post on the dialog's window, which the host leaves unrun
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(1000);
        setting.pause().stop().destroy();
        // Back from settings, the reader is restarted and resumed, which is where it reads the
        // chosen interval.
        controller.restart().resume();

        // 30 × 60 × 1000 + 1000 = 1801000 ms of looper time, one second past thirty minutes of
        // reading.
        idle(30 * 60 * 1000L + 1000);
        Intent next;
        // Skips earlier started activities until one for Activity_RestMinder; if the queue runs
        // out, next is null and the assertion fails.
        do {
            next = shadowOf(reader).getNextStartedActivity();
        } while (next != null && !Activity_RestMinder.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
    }

    private static ActivityController<Activity_BookBrowser_TXT> open(String name) throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks(name)[0];
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The same two-chapter text as ReaderTest.openTwoChapterBook.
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
        // Non-zero only while FLAG_KEEP_SCREEN_ON is set in the window's layout params.
        return (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void idle(long ms) {
        // Advances the main looper by ms and runs what falls due, so a long reminder interval
        // takes no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
