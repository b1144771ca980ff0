package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** The reader: the shelf's book opens in BookBrowserFragment, laid out by the layout core. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void aShelfBookOpensOnItsFirstPageAndTheVolumeKeyTurnsIntoTheNextChapter() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks("Two Chapters")[0];
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n".getBytes("UTF-8"));
        }
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        Object top = reader.getCoverFragmentManager().getTopFragment();
        assertTrue(String.valueOf(top), top instanceof BookBrowserFragment);
        LayoutCore core = ReflectionHelpers.getField(top, "layoutCore");
        assertTrue(core.isBookOpened());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The first chapter."));
        assertEquals(0, core.getChapIndexCur());

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(1, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The second chapter."));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
