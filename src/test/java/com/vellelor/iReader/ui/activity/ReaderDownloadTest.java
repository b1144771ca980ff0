/*
 * Runs the reader's offline-cache, DRM-token and unbought-chapter paths against a local AppServer
 * that the app reaches through a custom-host preference. startVipServer starts the server, points
 * the app at it and signs in a VIP account, and each server test calls it before
 * StartTest.startToMainScreen. openOnlineBook writes a book file, registers it in the shelf
 * database and opens the reader on it, and tapCache opens the menu and clicks its cache item.
 * await polls the main looper until background work or server hits settle. tearDown stops the
 * server and clears the account and privilege singletons, so no test inherits another's sign-in.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.video.videoload.VideoGuideActivity;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import privilege.PrivilegeManager;
import server.AppServer;

/** Downloads of an online book opened from the shelf: its chapters come from the server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDownloadTest {

    /**
     * The current test's local server. It stays null when a test starts none, and a test that
     * stops it itself sets it to null, so tearDown never stops it twice.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        Account.getInstance().logout();
        // Drops the account's held preferences object, as startVipServer does before writing new
        // account values, so this test's sign-in is not carried through the singleton into the
        // next test.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // Tests wait on isPrivilegeAvailable, so the privilege singleton is reset as well;
        // otherwise a later test could pass that wait on this test's state.
        PrivilegeManager.getInstance().reset();
    }

    /** The server replacement on a VIP account (offline caching is a VIP feature). */
    private void startVipServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the host
        // preference.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        // The debug configuration is reloaded only after the commit, so it picks up the new host.
        DebugConfig.reload();
        // Cleared before the account preferences are written, so the account reads the values
        // below rather than an earlier object.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "vip7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        // The last argument is one day (86400 s) after now in seconds, for example 1,000,000
        // becomes 1,086,400, which makes the account VIP; ReaderFeeTest passes 0 there for a
        // reader who is no VIP.
        server.setMineAsset("vip7", 0, 0, System.currentTimeMillis() / 1000 + 86400);
    }

    /** Puts online book {@code bookId} (a chapter-packed book) on the shelf and opens it from there. */
    static Activity_BookBrowser_TXT openOnlineBook(ActivityBookShelf main, int bookId, String text) throws Exception {
        // Defaults to shelf type 10 with the .ebk3 extension.
        return openOnlineBook(main, bookId, text, 10, ".ebk3");
    }

    /** As above, of shelf type {@code type} (10 chapter-packed, 24 online EPUB), its file named with {@code extension}. */
    static Activity_BookBrowser_TXT openOnlineBook(ActivityBookShelf main, int bookId, String text, int type, String extension) throws Exception {
        // The file goes under files/books as Online<id><extension>; the pause test rebuilds that
        // same path to ask the download manager about it, and mkdirs does no harm when the folder
        // already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        dir.mkdirs();
        File file = new File(dir, "Online" + bookId + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        BookItem item = new BookItem();
        item.mFile = file.getAbsolutePath();
        item.mName = "Online " + bookId;
        item.mBookID = bookId;
        item.mType = type;
        // The reader is given only the file path, so the shelf row is what carries the book id and
        // type to it.
        DBAdapter.getInstance().insertBook(item);
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", item.mFile);
        // setup takes the activity through create, start and resume, and the idle then runs the
        // work it posted.
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        ReaderTest.idle();
        return reader;
    }

    /** The reading menu's offline-cache item. */
    private static void tapCache(Activity_BookBrowser_TXT reader) {
        View root = reader.getWindow().getDecorView();
        // A tap at the upper middle opens the reading menu, and the cache item must be visible
        // before its click, so a menu that failed to open fails at this assertion.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        assertEquals(View.VISIBLE, root.findViewById(R.id.menu_head_item_cache).getVisibility());
        ReaderCatalogTest.clickMenuItem(root, R.id.menu_head_item_cache);
        ReaderTest.idle();
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each time so that
     * posted callbacks and toasts run. A condition still false at the end fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An online EPUB's cache gets its whole-book key from the server and with it the book's chapters,
     * which read on with the server gone; an unknown book's is told no success.
     */
    @Test
    public void anOnlineEpubsCacheFetchesItsKeyAndChaptersAndAnUnknownBooksTellsNoSuccess() throws Exception {
        // The server knows book 506 only, so book 507 opened below is the unknown one.
        startVipServer();
        server.addOnlineBook("506", "第1章 Start\nServed first.\n", "第2章 End\nServed second.\n");
        ActivityBookShelf main = StartTest.startToMainScreen();
        // Caching is VIP-only, so the menu is used only after the privilege check has caught up
        // with the VIP account.
        await(() -> PrivilegeManager.getInstance().isPrivilegeAvailable(false));
        String success = RuntimeEnvironment.getApplication().getString(R.string.chap_download_success);
        tapCache(openOnlineBook(main, 507, "第1章 Start\n\n", 24, ".ebk3"));
        // After exactly one key request has been answered, the looper is idled so any toast shows
        // before it is checked not to be the success text.
        await(() -> server.hits("/api/ebk3/key") == 1);
        ReaderTest.idle();
        assertNotEquals(success, ShadowToast.getTextOfLatestToast());

        // the book as the store puts it on the shelf: its first chapter's file and its chapter list
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The book file is chapter 1's own path with the chapter list beside it, so book 506 is
        // read from its chapter folder and not from files/books.
        String first = PATH.getChapPathName(506, 1);
        FILE.writeFile("第1章 Start\nServed first.\n".getBytes("UTF-8"), first);
        FILE.writeFile("{\"chapters\":[\"第1章 Start\",\"第2章 End\"]}".getBytes("UTF-8"), PATH.getChapListPathName_New(506));
        BookItem item = new BookItem();
        item.mFile = first;
        item.mName = "Online 506";
        item.mBookID = 506;
        item.mType = 24;
        DBAdapter.getInstance().insertBook(item);
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", first);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        ReaderTest.idle();
        tapCache(reader);
        // The success toast marks the end of the download.
        await(() -> success.equals(ShadowToast.getTextOfLatestToast()));

        // With the server gone and the field nulled (so tearDown skips it), the reopened reader
        // can show chapter 2 only from what the cache saved.
        server.stop();
        server = null;
        reader.finish();
        reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        ReaderTest.idle();
        // One turn leaves the single-page first chapter, so the zero-based chapter index becomes
        // 1, which is "第2章 End", and its text "Served second." exists only on the server.
        ReaderTest.key(reader, android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        LayoutCore core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        assertEquals(1, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("Served second."));
    }

    /** The core asks for a book's DRM token: the server hands it out for its book and refuses an unknown one, which closes the reader. */
    @Test
    public void aDrmTokenComesFromTheServerAndAnUnknownBooksIsRefused() throws Exception {
        startVipServer();
        server.addOnlineBook("504", "第1章 Start\nServed first.\n");
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = openOnlineBook(main, 504, "第1章 Start\n\n");
        BookBrowserFragment fragment = (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
        // The core's request is simulated by sending message 90056, with the book id in arg1, to
        // the handler that the fragment's highLighter holds.
        Handler core = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "highLighter"), "handler");
        core.sendMessage(core.obtainMessage(90056, 504, 0));
        await(() -> fragment.loadToken(0, 0) != null);
        // The token arrives as a 32-element array, and the reader stays open.
        assertEquals(32, fragment.loadToken(0, 0).length);
        assertFalse(reader.isFinishing());

        Activity_BookBrowser_TXT unknown = openOnlineBook(main, 505, "第1章 Start\n\n");
        BookBrowserFragment unknownFragment = (BookBrowserFragment) unknown.getCoverFragmentManager().getTopFragment();
        Handler unknownCore = ReflectionHelpers.getField(ReflectionHelpers.getField(unknownFragment, "highLighter"), "handler");
        unknownCore.sendMessage(unknownCore.obtainMessage(90056, 505, 0));
        // For an unknown book the reader finishes, and its latest toast is the server's error
        // text.
        await(unknown::isFinishing);
        assertEquals("book 505 not found", ShadowToast.getTextOfLatestToast());
    }

    /** A signed-in reader who is no VIP is refused the book's token while a priced chapter is not bought; after the purchase it is handed out. */
    @Test
    public void aDrmTokenIsRefusedUntilThePricedChapterIsBought() throws Exception {
        startVipServer();
        // An expiry of 0 takes VIP away from the same signed-in account.
        server.setMineAsset("vip7", 0, 0, 0);
        server.addOnlineBook("508", "第1章 Start\nServed first.\n");
        server.setChapter("508", 2, "第2章 Paid\nServed second.\n", 30);
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = openOnlineBook(main, 508, "第1章 Start\n\n第2章 Paid\n\n");
        BookBrowserFragment fragment = (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
        Handler core = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "highLighter"), "handler");
        core.sendMessage(core.obtainMessage(90056, 508, 0));
        // The refusal is checked only after the one token request has been answered and the looper
        // idled.
        await(() -> server.hits("/api/drm/token") == 1);
        ReaderTest.idle();
        assertFalse(ReflectionHelpers.<Boolean>getField(fragment, "isDrmAuthorized"));

        server.recordPurchase("vip7", "508", 2);
        // Once the server records the purchase of chapter 2, the same request is sent again and
        // must authorize.
        core.sendMessage(core.obtainMessage(90056, 508, 0));
        await(() -> ReflectionHelpers.<Boolean>getField(fragment, "isDrmAuthorized"));
    }

    /** A serialized EPUB's unbought chapter comes as its order: the reader gets the order and no chapter file is written. */
    @Test
    public void anUnboughtChaptersOrderIsNotSavedAsTheChapter() throws Exception {
        startVipServer();
        server.addOnlineBook("510", "第1章 Start\nServed first.\n");
        server.setChapter("510", 2, "第2章 Paid\nServed second.\n", 30);
        ActivityBookShelf main = StartTest.startToMainScreen();
        Activity_BookBrowser_TXT reader = openOnlineBook(main, 510, "第1章 Start\n\n第2章 Paid\n\n", 24, ".zepub");
        BookBrowserFragment fragment = (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
        Handler core = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "highLighter"), "handler");
        // Message 90009 is sent with book 510 and 1 in arg2; the order for the unbought chapter
        // lands in the presenter's static cache.
        core.sendMessage(core.obtainMessage(90009, 510, 1));
        await(() -> BookBrowserPresenter.orderCache.get("5102") != null);
        // The cached price is in larger units: the server's 30 becomes 0.30, and times 100 gives
        // 30 within 0.01.
        assertEquals(30, BookBrowserPresenter.orderCache.get("5102").chargingInfo.price * 100, 0.01);
        // The order text must not be saved as chapter 2's serialized EPUB file.
        assertFalse(new File(PATH.getSerializedEpubChapPathName(510, 2)).exists());
    }

    /** The reward video's loading page: the ad side's broadcast turns it to the retry view, then closes it. */
    @Test
    public void theVideoLoadingPageFollowsTheAdSidesBroadcasts() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The page is started with the VIDEOFEE position, as the fee page's video offer would
        // start it.
        VideoGuideActivity page = Robolectric.buildActivity(VideoGuideActivity.class,
                new Intent(main, VideoGuideActivity.class).putExtra("position", "VIDEOFEE")).setup().get();
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // A failed broadcast switches the page to its net-error layout with the load-failure
        // prompt and leaves it open; the later dismiss broadcast finishes it.
        bus.sendBroadcast(new Intent("dj.action.video_loading").putExtra("broadcast_param", "broadcast_param_failed"));
        ReaderTest.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.Id_net_error_layout).getVisibility());
        assertEquals(page.getString(R.string.video_load_fail), ((TextView) page.findViewById(R.id.tv_prompt)).getText().toString());
        assertFalse(page.isFinishing());
        bus.sendBroadcast(new Intent("dj.action.video_loading").putExtra("broadcast_param", "broadcast_param_dismiss"));
        ReaderTest.idle();
        assertTrue(page.isFinishing());
    }

    /**
     * Book 501 is on the server and gets both chapter files exactly as served; book 502 is not and
     * gets neither.
     */
    @Test
    public void theMenusCacheDownloadsBothChaptersFromTheServerAndAnUnknownBooksDownloadFails() throws Exception {
        startVipServer();
        server.addOnlineBook("501", "第1章 Start\nServed first.\n", "第2章 End\nServed second.\n");
        ActivityBookShelf main = StartTest.startToMainScreen();
        await(() -> PrivilegeManager.getInstance().isPrivilegeAvailable(false));
        // The catalog holds only the two chapter headings, each followed by a blank line, so the
        // chapter text comes only from the server.
        String catalog = "第1章 Start\n\n第2章 End\n\n";

        Activity_BookBrowser_TXT reader = openOnlineBook(main, 501, catalog);
        tapCache(reader);
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.chap_download_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("第1章 Start\nServed first.\n", FILE.read(PATH.getChapPathName(501, 1)));
        assertEquals("第2章 End\nServed second.\n", FILE.read(PATH.getChapPathName(501, 2)));

        // a book the server does not have: nothing arrives and no success is told
        Activity_BookBrowser_TXT unknown = openOnlineBook(main, 502, catalog);
        tapCache(unknown);
        // The hit count includes book 501's earlier requests, so the threshold of 4 waits past
        // them for book 502's requests.
        await(() -> server.hits("/zybk/api/book/chapter/download") >= 4);
        ReaderTest.idle();
        assertFalse(new File(PATH.getChapPathName(502, 1)).exists());
        assertFalse(new File(PATH.getChapPathName(502, 2)).exists());
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.chap_download_success), ShadowToast.getTextOfLatestToast());
    }

    /** A back press on the shelf pauses the book's running cache download: no later chapter is asked for. */
    @Test
    public void aBackPressOnTheShelfPausesTheRunningCacheDownload() throws Exception {
        startVipServer();
        // Thirty chapters, each heading followed by "Text.", give the download enough work that it
        // is still running when the back press comes.
        String[] chapters = new String[30];
        StringBuilder catalog = new StringBuilder();
        for (int i = 0; i < chapters.length; i++) {
            chapters[i] = "第" + (i + 1) + "章 C\nText.\n";
            catalog.append("第").append(i + 1).append("章 C\n\n");
        }
        server.addOnlineBook("508", chapters);
        ActivityBookShelf main = StartTest.startToMainScreen();
        await(() -> PrivilegeManager.getInstance().isPrivilegeAvailable(false));
        Activity_BookBrowser_TXT reader = openOnlineBook(main, 508, catalog.toString());
        tapCache(reader);
        String book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/Online508.ebk3").getAbsolutePath();
        assertTrue(Ebk3Manager.getInstance().isDownloading(book));

        main.onBackPressed();
        // The pause takes effect at once, with no idle needed between the back press and the
        // check.
        assertFalse(Ebk3Manager.getInstance().isDownloading(book));
        // After a 300 ms wait, at most one further request is allowed, one already in flight, and
        // fewer than all 30 chapters may have been asked for.
        int asked = server.hits("/zybk/api/book/chapter/download");
        Thread.sleep(300);
        ReaderTest.idle();
        assertTrue(server.hits("/zybk/api/book/chapter/download") <= asked + 1);
        assertTrue(asked < chapters.length);
    }
}
