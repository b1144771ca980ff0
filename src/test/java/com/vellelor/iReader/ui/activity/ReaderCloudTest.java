/*
 * Runs the reader against a local AppServer to check what it fetches for an online book: cloud
 * reading progress, the update-notice subscription, the audio bar and the TTS choice. setUp points
 * the app at the server, logs in as reader9 and reaches the shelf. Each test registers server data
 * for a book id, opens a two-chapter shelf book with that id through open, and polls with await
 * until the asynchronous replies show in the UI or on the server. tearDown stops the server and
 * clears privilege and login state.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import privilege.PrivilegeManager;
import server.AppServer;

/** An online book's server parts in the reader: cloud progress, update notices, the audio bar. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCloudTest {

    private AppServer server;
    private ActivityBookShelf main;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. The custom host preference aims the app's requests at it once
        // DebugConfig.reload runs.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Account.getInstance() is one object for the whole process. Nulling its prefs field
        // before the login is written below lets it pick up reader9 and session s9.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader9").putString("session_id", "s9").putBoolean("logged_in", true).commit();
        main = StartTest.startToMainScreen();
    }

    @After
    public void tearDown() {
        server.stop();
        PrivilegeManager.getInstance().reset();
        Account.getInstance().logout();
        // Cleared again after logout, so the next test's setUp starts from the same state.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @Test
    public void aCloudPositionAheadOfTheLocalOneOffersTheJumpThere() throws Exception {
        // The server holds a cloud position for reader9 on book 5151, saved from a device named
        // Pad. The test expects that position at chapter index 1, ahead of the local start at
        // index 0.
        server.setCloudProgress("reader9", "5151", "1:0", System.currentTimeMillis(), "Pad");
        Activity_BookBrowser_TXT reader = open("Cloud Book", 5151);
        LayoutCore core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        // The offer dialog appears only after the server replies, so it is awaited.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(StartTest.texts(dialog.getWindow().getDecorView()).toString(),
                StartTest.texts(dialog.getWindow().getDecorView()).toString().contains("Pad"));
        assertEquals(0, core.getChapIndexCur());
        // Confirming the offer moves the reader to the cloud position.
        StartTest.click(dialog, R.string.btn_ok, R.string.btn_ok);
        assertEquals(1, core.getChapIndexCur());
    }

    @Test
    public void theMenusUpdateNoticeEntrySubscribesAndUnsubscribesOnTheServer() throws Exception {
        Activity_BookBrowser_TXT reader = open("Serial Book", 5152);
        View root = reader.getWindow().getDecorView();
        // A tap a fifth of the way down the page opens the menu.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);

        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        // Position 2 of the more list is the update-notice entry, and each pick toggles it.
        ReaderCatalogTest.pickMore(root, 2);
        // the reader takes the new state from the server's reply, which may come after the server has it
        await(() -> server.isUpdateNotify("reader9", "5152") && ReflectionHelpers.<Boolean>getField(fragment, "mUpdateNotifyOn"));
        ReaderTest.idle();
        ReaderCatalogTest.pickMore(root, 2);
        // The second pick must turn the subscription off on the server.
        await(() -> !server.isUpdateNotify("reader9", "5152"));
    }

    @Test
    public void theAudioBarShowsForABookWithAudioAndNotForOneWithout() throws Exception {
        server.setBookAudio("5153", "9001", "Heard Book");
        Activity_BookBrowser_TXT reader = open("Audio Book", 5153);
        View bar = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "audioLayout");
        await(() -> bar.getVisibility() == View.VISIBLE);
        reader.finish();

        Activity_BookBrowser_TXT other = open("Silent Book", 5154);
        View none = ReflectionHelpers.getField(other.getCoverFragmentManager().getTopFragment(), "audioLayout");
        // The first book already made one call to the audio endpoint, so more than one hit means
        // the silent book's request has reached the server. The sleep and idle let its reply be
        // handled before checking that the bar stays hidden.
        await(() -> server.hits("/zybk/api/book/audio") > 1);
        Thread.sleep(200);
        ReaderTest.idle();
        assertFalse(none.getVisibility() == View.VISIBLE);
    }

    /** A VIP's TTS entry on a book with an audio edition asks how to listen; the device's voice reads (no TTS plugin). */
    @Test
    public void theTtsEntryOfABookWithAudioAsksHowToListenAndReadsAloud() throws Exception {
        server.setBookAudio("5155", "9002", "Heard Twice");
        Activity_BookBrowser_TXT reader = open("Listened Book", 5155);
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        // Waits until the fragment has set its relation field from the server's reply.
        await(() -> ReflectionHelpers.getField(fragment, "relation") != null);
        // made VIP once the start's own privilege fetch has answered; an earlier test's fetch, cut
        // off with its server, would still count as loading
        server.setMineAsset("reader9", 0, 0, System.currentTimeMillis() / 1000 + 3600);
        // Clearing the repository's fetcher lets fetchFromServer make a new request. That request
        // sees the asset set just above, whose limit is 3600 s past the current epoch second.
        ReflectionHelpers.setField(ReflectionHelpers.getField(PrivilegeManager.getInstance(), "repository"), "fetcher", null);
        PrivilegeManager.getInstance().fetchFromServer();
        await(() -> PrivilegeManager.getInstance().isPrivilegeAvailable(false));
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        // Goes through clickMenuItem so the click timestamp is reset and the TTS button's click is
        // not dropped.
        ReaderCatalogTest.clickMenuItem(root, R.id.menu_head_item_tts);
        ReaderTest.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(StartTest.texts(dialog).toString(), StartTest.find(dialog, "选择朗读方式"));
        // The 语音朗读 choice starts the device voice, so the fragment's ttsController must then be
        // running.
        StartTest.find(dialog, "语音朗读").performClick();
        ReaderTest.idle();
        TtsController tts = ReflectionHelpers.getField(fragment, "ttsController");
        assertTrue(tts.isRunning());
    }

    /**
     * Writes the two-chapter text under files/books and registers it on the shelf as type 1 with
     * the given id, the id the server data is keyed by. It then opens the book from its path and
     * idles.
     */
    private Activity_BookBrowser_TXT open(String name, int bookId) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        dir.mkdirs();
        File file = new File(dir, name + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第1章 Start\nThe first chapter.\n第2章 End\nThe second chapter.\n".getBytes("UTF-8"));
        }
        BookItem book = new BookItem();
        book.mFile = file.getAbsolutePath();
        book.mName = name;
        book.mType = 1;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", book.mFile);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        ReaderTest.idle();
        return reader;
    }

    /**
     * Runs at most 300 rounds, each a 10 ms real sleep followed by running the main-looper tasks
     * already due, without moving its clock. That is about 3 s real before the bare assertion
     * fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
