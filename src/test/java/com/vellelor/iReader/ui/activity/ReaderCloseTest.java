/*
 * Opens Activity_BookBrowser_TXT directly from an intent with a FilePath extra, after StartTest
 * has brought up the shelf. It checks what back, reopening and a failed open do. Book files are
 * written into the app's files directory or over the paths from ShelfTest.addBooks, so their
 * chapter layout is known. Page turns use volume-key events, and positions are read from the
 * fragment's layoutCore through reflection. Every open runs the activity's setup and then 2 s of
 * simulated main-looper time, so loading has finished before any assertion.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Book.BookItem;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import data.readhistory.ReadHistoryDatabase;
import model.readhistory.ReadHistoryItem;

/** Closing the reader: back returns to the shelf; a book off the shelf is added on 确定; a missing file fails to open. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCloseTest {

    @Test
    public void backFromTheReaderReturnsToTheShelf() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = open(main, ShelfTest.addBooks("Shelf Book")[0]);
        reader.onBackPressed();
        idle();
        assertTrue(reader.isFinishing());
        // A book that is on the shelf closes without a prompt, and the reader finishes with result
        // code 4.
        assertEquals(4, shadowOf(reader).getResultCode());
    }

    /** A book off the shelf asks to be added on back: 确定 adds it and closes, 取消 closes without adding. */
    @Test
    public void aBookNotOnTheShelfIsAddedOnConfirmAndNotOnCancel() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // Each button gets its own file named after it, so the second round opens a book that the
        // first round did not add.
        for (String button : new String[] {"确定", "取消"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), button + ".txt");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("第1章 One\nText.\n".getBytes("UTF-8"));
            }
            Activity_BookBrowser_TXT reader = open(main, file.getAbsolutePath());
            reader.onBackPressed();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The off-shelf book prompts first, and the reader stays open until a button is
            // chosen.
            assertNotNull(StartTest.texts(dialog.getWindow().getDecorView()).toString(),
                    StartTest.find(dialog.getWindow().getDecorView(), "是否将本书加入书架？"));
            assertFalse(reader.isFinishing());
            StartTest.find(dialog.getWindow().getDecorView(), button).performClick();
            idle();
            assertTrue(reader.isFinishing());
            // The book is on the shelf afterwards exactly when 确定 was pressed; the button name
            // serves as the failure message.
            assertEquals(button, "确定".equals(button), DBAdapter.getInstance().queryBook(file.getAbsolutePath()) != null);
        }
    }

    @Test
    public void aMissingFileShowsTheOpenError() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // gone.txt is never written, so opening it shows the 打开书籍失败 toast and finishes the reader.
        Activity_BookBrowser_TXT reader = open(main, new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").getAbsolutePath());
        assertEquals("打开书籍失败", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void thePositionSurvivesClosingAndReopening() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks("Two Chapters")[0];
        // Overwrites the shelf book's file with two chapter headings, giving the book two
        // chapters.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n".getBytes("UTF-8"));
        }
        Activity_BookBrowser_TXT reader = open(main, path);
        // A down and an up event of the volume-down key make one page turn, here to chapter index
        // 1.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        reader.onBackPressed();
        idle();
        // Reopening from the same path must restore chapter index 1, the position held when back
        // was pressed.
        LayoutCore core = ReflectionHelpers.getField(open(main, path).getCoverFragmentManager().getTopFragment(), "layoutCore");
        assertEquals(1, core.getChapIndexCur());
    }

    @Test
    public void aReopenedBookOpensOnItsPageAndTurningBackAcrossAChapterShowsItsLastPage() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        String path = ShelfTest.addBooks("Long Chapter")[0];
        StringBuilder text = new StringBuilder("第1章 Start\n");
        // 80 lines make the first chapter longer than one page, so the chapter has a page index 1
        // and a separate last page.
        for (int i = 0; i < 80; i++) {
            text.append("Line ").append(i).append(" of the first chapter.\n");
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.append("第2章 End\nThe second chapter.\n").toString().getBytes("UTF-8"));
        }
        Activity_BookBrowser_TXT reader = open(main, path);
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        LayoutCore core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        // After one page turn the reader is at page index 1; its position string is kept for the
        // comparison after reopening.
        String position = core.getPosition();
        reader.onBackPressed();
        idle();
        reader = open(main, path);
        core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        assertEquals(1, core.getPageIndexCur());
        assertEquals(position, core.getPosition());

        while (core.getChapIndexCur() == 0) {
            ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("Line 79 of"));
    }

    @Test
    public void anOpenedBookIsRecordedInReadHistory() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The database singleton may still hold the file of an earlier test's application.
        ReflectionHelpers.setStaticField(ReadHistoryDatabase.class, "instance", null);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Online.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第1章 One\nText.\n".getBytes("UTF-8"));
        }
        // A shelf entry with a book id, so the history row can carry "4321".
        BookItem book = new BookItem();
        book.mFile = file.getAbsolutePath();
        book.mName = "Online";
        book.mType = 1;
        book.mBookID = 4321;
        DBAdapter.getInstance().insertBook(book);
        open(main, book.mFile);
        List<ReadHistoryItem> items = null;
        // Nothing here idles the main looper, so this waits in real time for the history row to
        // appear: up to 40 checks 50 ms apart, about 2 s.
        for (int i = 0; i < 40 && (items == null || items.isEmpty()); i++) {
            Thread.sleep(50);
            items = ReadHistoryDatabase.getInstance().searchHistory(Account.getInstance().getUserName(), "");
        }
        assertEquals(1, items.size());
        assertEquals("4321", items.get(0).bookId);
    }

    static Activity_BookBrowser_TXT open(ActivityBookShelf main, String path) {
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        // setup takes the activity through create, start and resume.
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        return reader;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
