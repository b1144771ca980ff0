package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Closing the reader: back returns to the shelf; a book off the shelf asks to be added; a missing file fails to open. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCloseTest {

    @Test
    public void backFromTheReaderReturnsToTheShelf() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = open(main, ShelfTest.addBooks("Shelf Book")[0]);
        reader.onBackPressed();
        idle();
        assertTrue(reader.isFinishing());
        assertEquals(4, shadowOf(reader).getResultCode());
    }

    @Test
    public void aBookNotOnTheShelfAsksToBeAdded() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "loose.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第1章 One\nText.\n".getBytes("UTF-8"));
        }
        Activity_BookBrowser_TXT reader = open(main, file.getAbsolutePath());
        reader.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(StartTest.texts(dialog.getWindow().getDecorView()).toString(),
                StartTest.find(dialog.getWindow().getDecorView(), "是否将本书加入书架？"));
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aMissingFileShowsTheOpenError() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = open(main, new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").getAbsolutePath());
        assertEquals("打开书籍失败", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }

    private static Activity_BookBrowser_TXT open(ActivityBookShelf main, String path) {
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        return reader;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
