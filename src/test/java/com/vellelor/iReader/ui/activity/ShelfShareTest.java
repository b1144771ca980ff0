/*
 * Runs the bookshelf against a local AppServer: setUp starts the server, points the app's custom
 * host preference at it and puts books 501 and 502 in the database, and tearDown stops it and
 * clears the process-wide selection and login. The tests log in by writing the account
 * preferences, start to the main screen, then drive the shelf by long-pressing the grid and
 * tapping the edit bar and its sheet. Private fields are reached through ReflectionHelpers.
 * Results are read back from the server's records or the header's texts, with await polling the
 * main looper until they arrive.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner;
import com.torbedor.iReader.bookshelf.ui.ShelfSelection;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The shelf's share and book-list entries, and its top banner, with the server's data. */
@RunWith(RobolectricTestRunner.class)
public class ShelfShareTest {

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown; its book lists, read
     * minutes and banners are what the assertions compare with.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // The port is read back with getPort rather than fixed, so the host written below always
        // matches the port this server took.
        server = AppServer.start(0);
        // The host has to be in the preferences before DebugConfig.reload runs on the next line;
        // reversing the two would leave the app on its previous host.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Nulls the Account singleton's prefs field, so it does not keep a reference from an
        // earlier test; each test writes its login into the "account" preferences before the shelf
        // starts.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // Books go in as 501 then 502; the shelf lays the newest first, so cell 0 is 502 and cell
        // 1 is 501, which the share assertions rely on.
        for (int bid : new int[] {501, 502}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book" + bid + ".txt");
            Files.write(file.toPath(), ("text of " + bid).getBytes("UTF-8"));
            BookItem book = new BookItem();
            book.mFile = file.getAbsolutePath();
            book.mName = "book" + bid;
            book.mType = 1;
            book.mBookID = bid;
            DBAdapter.getInstance().insertBook(book);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // the selection is a process-wide singleton: leave none for the next test
        ShelfSelection.getInstance().clearSelection();
        ShelfSelection.getInstance().clear();
        // Logging out and nulling prefs again keeps this test's login from reaching the next test
        // through the singleton.
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /**
     * Checks the condition before each pass and gives up silently after 500 passes of 10 ms, about
     * 5 s, so on timeout the assertion that follows is the one that fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Running the paused main looper each pass lets the answers that server calls post
            // there take effect while the loop waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The shelf fragment is the one held by slot 0 of the main tab fragment's slots.
     */
    private static BookShelfFragment shelf(ActivityBookShelf main) {
        Object tabFragment = ReflectionHelpers.getField(main, "mainTabFragment");
        Object[] slots = ReflectionHelpers.getField(tabFragment, "fragmentSlots");
        return ReflectionHelpers.getField(slots[0], "fragment");
    }

    /** Long-presses the shelf's first book: edit mode with that book selected; answers the edit bar. */
    private static View longPressFirstBook(ActivityBookShelf main) {
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        // Advances the paused main looper by 500 ms, so the tab switch and anything it posts with
        // a delay have run before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BookShelfFragment shelf = shelf(main);
        GridView grid = ReflectionHelpers.getField(shelf, "shelfGrid");
        // Calls the grid's long-click listener directly for position 0 and id 0 instead of
        // simulating a touch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ReflectionHelpers.getField(shelf, "bottomBar");
    }

    /** Taps the edit bar's "more" and then the sheet's entry {@code entry}. */
    private static void more(View bar, int entry) {
        Util.resetLastClickTime();
        bar.findViewWithTag(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Util.resetLastClickTime();
        // The sheet opened by "more" is the latest dialog; the entry is found in its window by the
        // entry's text.
        Dialog sheet = ShadowDialog.getLatestDialog();
        StartTest.find(sheet.getWindow().getDecorView(), bar.getContext().getString(entry)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSelectedBookIsSharedAndAddedToAListOfTheUser() throws Exception {
        // Marks the user as logged in before the activity starts, so the shelf reads the session
        // on start.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        server.addBookList("reader7", "Favourites");
        server.addBookList("reader7", "Later");
        // Book lists come back in the order they were added, which is the order the picker
        // assertion below expects.
        ActivityBookShelf main = StartTest.startToMainScreen();

        View bar = longPressFirstBook(main);
        // Drops what the start opened, so awaitStarted returns the share's intent.
        shadowOf(main).clearNextStartedActivities();
        more(bar, R.string.bookshelf_more_share);
        // The started intent wraps the send intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        Intent send = StartTest.awaitStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // the shelf's first cell is the book added last
        assertEquals("推荐一本书（书号 502）", send.getStringExtra(Intent.EXTRA_TEXT));

        more(bar, R.string.bookshelf_more_add_booklist);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Favourites, Later]", Arrays.toString(shadowOf(picker).getItems()));
        // Item 0 is the first list, so only that list gets book 502 and the second stays empty.
        shadowOf(picker).clickOnItem(0);
        await(() -> !server.bookListBooks("reader7", "Favourites").isEmpty());
        assertEquals("[502]", server.bookListBooks("reader7", "Favourites").toString());
        assertEquals("[]", server.bookListBooks("reader7", "Later").toString());

        // two books are shared as a list the server makes of them
        GridView grid = ReflectionHelpers.getField(shelf(main), "shelfGrid");
        Util.resetLastClickTime();
        // Still in edit mode, tapping cell 1 adds book 501 to the selection after 502, giving the
        // order 502, 501.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(main).clearNextStartedActivities();
        more(bar, R.string.bookshelf_more_share);
        String text = StartTest.awaitStarted(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("reader7的2本书\n") && text.contains("书号 502、501"));
        // The list name in the share text is the one the server files the books under, so the same
        // name looks them up.
        assertEquals("[502, 501]", server.bookListBooks("reader7", "reader7的2本书").toString());

    }

    @Test
    public void theHeaderShowsTheServersBannerBooksAndTheUsersMinutes() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        // The 25 minutes are expected in the header's texts alongside the banner book.
        server.addReadMinutes("reader7", 25);
        server.putConfigMessage(9, "{\"shelfMsgSwitch\":\"Y\"}");
        server.addShelfBanner(601, "Banner One", "first", "hot");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = shelf(main);
        View head = ReflectionHelpers.getField(shelf, "headLayout");
        // the server's config (message 9) asks for the banner; the shelf requests it when it shows again
        await(() -> SPHelperTemp.getInstance().getBoolean("sp_key_request_shelf_banner", false));
        Util.resetLastClickTime();
        // Going to tab 1 and back makes the shelf show again, which is when it makes the banner
        // request.
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> StartTest.texts(head).contains("Banner One"));
        assertTrue(StartTest.texts(head).toString(), StartTest.texts(head).containsAll(Arrays.asList("Banner One", "first", "hot", "今日已读25分钟")));
        ShelfTopBanner banner = ReflectionHelpers.getField(head, "banner");
        // With one banner book the banner does not loop.
        assertFalse(banner.isCanLoop());

        // a later request (the config asks again) brings a second book, and the banner loops
        server.addShelfBanner(602, "Banner Two", "second", "new");
        // Setting the flag by hand stands for the config asking again, so the next return to the
        // shelf requests the banner once more.
        SPHelperTemp.getInstance().setBoolean("sp_key_request_shelf_banner", true);
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        // Two books in the banner's data mean the second request has arrived; with two it loops
        // and scrolls on its own.
        await(() -> ((List<?>) ReflectionHelpers.getField(banner, "datas")).size() == 2);
        assertTrue(banner.isCanLoop());
        assertTrue(ReflectionHelpers.<Boolean>getField(banner, "autoScrolling"));
    }
}
