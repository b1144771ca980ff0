/*
 * Tests the shelf's background services against a local AppServer. startServer lets the server
 * pick a free port, writes its address into the app's custom-host preference and reloads
 * DebugConfig, so app requests go to it. Each test seeds the server and the app's state, then
 * starts the main screen. It waits with await, which polls a condition while moving the looper
 * clock forward. The @After hook stops the server if one was started. Several tests clear static
 * singletons first, so state from earlier tests does not decide the result.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.ServerConfigHandler;
import com.torbedor.iReader.bookshelf.manager.ShelfLimitManager;
import com.torbedor.iReader.bookshelf.manager.SysInitManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ShelfSelection;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fetcher.FloatAdFetcher;
import com.vellelor.iReader.dj.zhdu.R;

import dialog.BookshelfDialogManager;
import dk.DialogPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The shelf's services: download detail, update check, dialog queue, sys init, tasks, selection. */
@RunWith(RobolectricTestRunner.class)
public class ShelfServicesTest {

    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app's server and points the app at it the way the debug screen does. */
    private void startServer() throws Exception {
        // Port 0 lets the server pick a free port; the actual port is read back from getPort.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        // The custom host only takes effect once DebugConfig is reloaded after the commit.
        DebugConfig.reload();
    }

    @Test
    public void downloadDetailOpensFromTheShelfsPageLink() throws Exception {
        // Clears the cached FloatAdFetcher instance, so the float link is fetched from this test's
        // server.
        ReflectionHelpers.setStaticField(FloatAdFetcher.class, "instance", null);
        startServer();
        int book = 8802;
        // Writes two 1024-byte chapter files for the book, which the detail page should then list
        // as two items.
        for (int chapter : new int[]{1, 2}) {
            try (FileOutputStream out = new FileOutputStream(PATH.getChapPathName(book, chapter))) {
                out.write(new byte[1024]);
            }
        }
        server.addOperateFloat(1, "target=BookShelfFragment",
                "page://main/DownloadDetailFragment?id=" + book + "&type=28&title=Comic");
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The float view appears only once the server's operate-float reply has arrived.
        await(() -> main.findViewById(R.id.id_operate_float) != null);
        ((android.view.ViewGroup) main.findViewById(R.id.id_operate_float)).getChildAt(0).performClick();
        idle();

        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof DownloadDetailFragment);
        View root = main.getCoverFragmentManager().getTopFragment().getView();
        RecyclerView list = root.findViewById(R.id.recycler_view_album_detail);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(StartTest.texts(root).contains("第2章"));
    }

    @Test
    public void theShelfRefreshCountsTheBooksTheServerUpdated() throws Exception {
        startServer();
        // The last read is one minute ago: book 7001 gets a chapter one second after it and 7002
        // one second before, so only 7001 counts as updated and the expected count is 1.
        long lastRead = System.currentTimeMillis() - 60_000;
        addOnlineBook(7001, "Updated", lastRead);
        addOnlineBook(7002, "Old", lastRead);
        server.addChapter(7001, lastRead + 1000);
        server.addChapter(7002, lastRead - 1000);
        ActivityBookShelf main = StartTest.startToMainScreen();
        // A re-tap of the shelf tab while the grid is at the top refreshes it.
        Util.resetLastClickTime();
        // Resets the click-time guard and taps the shelf tab again, which refreshes the shelf at
        // the top.
        StartTest.tabs(main).getTab(0).performClick();
        String expected = "1" + main.getString(R.string.count_book_update);
        await(() -> StartTest.texts(main.getWindow().getDecorView()).contains(expected));
        assertTrue(server.hits("/api/book/update") > 0);
    }

    @Test
    public void anUpdateOfferPushedElsewhereShowsWhenTheShelfIsBackAndHoldsItsGuides() throws Exception {
        // No dialog of an earlier test in the queue.
        ReflectionHelpers.setStaticField(DialogPresenter.class, "current", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(DialogPresenter.class, "WAITING").clear();
        ReflectionHelpers.setStaticField(SoftUpdateHelper.class, "dialog", null);
        // StartTest.startToMainScreen's steps, keeping the shelf's controller to pause and resume it.
        StartTest.grantPermissions();
        WelcomeActivity welcome = StartTest.launch();
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.user_agreement_positiveBtn1, R.string.user_agreement_positiveBtn2);
        ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                StartTest.awaitStarted(welcome)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // Pausing the shelf and putting another activity in front means the update message arrives
        // while the shelf is not showing.
        shelf.pause();
        ActivityController<ClubPlayerActivity> other = Robolectric.buildActivity(ClubPlayerActivity.class).setup();
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Sends a server config message offering version 9.1 with force 0 straight to the handler.
        new ServerConfigHandler().onTaskMessage(1, 0, "", "", "{\"version\":\"9.1\",\"description\":[\"新版\"],\"force\":0}");
        idle();
        // No new dialog and no shelf dialog may appear while the shelf is paused.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(BookshelfDialogManager.getInstance().isDialogShowing());

        // Once the other activity is gone and the shelf resumes, the held offer shows and counts
        // as the shelf's current dialog.
        other.pause().stop().destroy();
        shelf.resume();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(StartTest.texts(offer.getWindow().getDecorView()).contains("新版"));
        assertTrue(BookshelfDialogManager.getInstance().isDialogShowing());
    }

    @Test
    public void theStartAppliesTheServersInitSettingsAndLimitFreeBooks() throws Exception {
        // Clears requestedUrl so the start sends the init request to this server again.
        ReflectionHelpers.setStaticField(SysInitManager.class, "requestedUrl", null);
        startServer();
        server.putSysSetting("localDataSwitch", "N");
        // One limit-free book ends an hour from now and one ended a second ago, so only 6001 may
        // count as limit-free.
        server.addLimitFreeBook(6001, System.currentTimeMillis() + 3_600_000);
        server.addLimitFreeBook(6002, System.currentTimeMillis() - 1000);
        StartTest.startToMainScreen();
        await(() -> ShelfLimitManager.getInstance().isLimitFree("6001"));
        assertFalse(ShelfLimitManager.getInstance().isLimitFree("6002"));
        // The default here is Y, so reading N shows the server's setting was saved.
        assertEquals("N", SPHelper.getInstance().getString("localDataSwitch", "Y"));
    }

    @Test
    public void finishedTasksReachTheServerWhenTheDiscoverTabShows() throws Exception {
        startServer();
        ActivityBookShelf main = StartTest.startToMainScreen();
        Account.getInstance().saveAccount("", "", null, "t1", "guest", "s1", "", "");
        // Adds feature tasks 2 and 17, which the server must receive in that order in a single
        // upload.
        TaskMgr.getInstance().addFeatureTask(2);
        TaskMgr.getInstance().addFeatureTask(17);
        Util.resetLastClickTime();
        // Tab index 2 is the discover tab, and showing it triggers the task upload.
        StartTest.tabs(main).getTab(2).performClick();
        String user = Account.getInstance().getUserName();
        await(() -> server.tasksOf(user).size() == 2);
        assertEquals(Arrays.asList(2, 17), server.tasksOf(user));
        assertEquals(1, server.hits("/api/task/upload"));

        // Reported tasks are not sent again.
        TaskMgr.getInstance().uploadTasks();
        idle();
        assertEquals(1, server.hits("/api/task/upload"));
    }

    @Test
    public void aNewMainScreenStartsWithNothingSelected() throws Exception {
        // A selection left over from an earlier screen, with id 99, which a new main screen must
        // clear.
        BookItem2 left = new BookItem2();
        left.id = 99;
        ShelfSelection.getInstance().select(left);
        StartTest.startToMainScreen();
        assertEquals(0, ShelfSelection.getInstance().getSelectedCount());
        assertTrue(ShelfSelection.getInstance().getSelectedBooks().isEmpty());
    }

    private static void addOnlineBook(int bookId, String name, long lastRead) throws Exception {
        BookItem book = new BookItem();
        // The book file sits at the chapter-0 path with .txt added; source 2 and the given read
        // time are set for the server's update check.
        book.mFile = PATH.getChapPathName(bookId, 0) + ".txt";
        try (FileOutputStream out = new FileOutputStream(book.mFile)) {
            out.write(name.getBytes("UTF-8"));
        }
        book.mName = name;
        book.mBookID = bookId;
        book.mBookSrc = 2;
        book.mReadTime = lastRead;
        DBAdapter.getInstance().insertBook(book);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds, each 10 ms of real sleep plus 50 ms of looper time, then asserts
        // the condition once more, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }
}
