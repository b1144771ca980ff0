/*
 * Runs paid-chapter flows against a local AppServer. openOnlineBook starts the server, points the
 * app at it, sets the book's fee and chapter prices, puts a three-chapter book whose first chapter
 * is local on the shelf, and turns the reader to chapter 2's fee page. Tests then tap the fee page
 * through tapFeePage or tapBuyButton, change what the server records (a purchase, VIP, a watched
 * video), and turn back and forward with the volume keys so that chapter 2 is requested again.
 * core reads the fragment's layout core, waitFor polls for up to about 5 s, and stopServer stops
 * the server and signs out.
 */
package com.vellelor.iReader.ui.activity;

import static com.vellelor.iReader.ui.activity.ReaderTest.idle;
import static com.vellelor.iReader.ui.activity.ReaderTest.key;
import static com.vellelor.iReader.ui.activity.ReaderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.ad.AdPlugin;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import server.AppServer;

/**
 * Paid chapters and VIP: an online book's chapter that is not bought shows the fee page built
 * from the templates with the server's price; its button asks the server's VIP state and opens
 * the order page or the VIP-buy dialog; once the server has the purchase or the VIP, the chapter opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFeeTest {

    /**
     * Set by openOnlineBook, so every test here has a server for stopServer to stop.
     */
    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @Test
    public void aPaidChapterShowsItsPriceBuyingOpensTheOrderPageAndTheBoughtChapterOpens() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineBook(4711, 37, false);
        LayoutCore core = core(reader);
        assertTrue(core.isHtmlFeePageCur());

        tapBuyButton(reader);
        Intent order = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        // The order page's fee URL names the book and chapter 2.
        assertTrue(order.getStringExtra("feeUrl"), order.getStringExtra("feeUrl").contains("bid=4711&cid=2"));

        // Turning back and forward asks for chapter 2 again; with no purchase recorded yet it
        // stays the fee page.
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(core.isHtmlFeePageCur());
        // The purchase is recorded for whatever user name the account reports, so the next request
        // for chapter 2 is served its text.
        server.recordPurchase(Account.getInstance().getUserName(), "4711", 2);
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(() -> core.getPageContent().contains("The paid chapter."));
        // Index 1 is the second chapter, counting from zero.
        assertEquals(1, core.getChapIndexCur());
    }

    @Test
    public void withoutVipTheVipBuyDialogShowsAndAVipUserReadsTheVipChapter() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineBook(4712, 50, true);
        LayoutCore core = core(reader);

        tapBuyButton(reader);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Without VIP, the buy button opens the dialog that holds the VIP-buy tip instead of the
        // order page.
        assertTrue(StartTest.texts(dialog.getWindow().getDecorView()).contains(reader.getString(R.string.vip_buy_tip)));
        dialog.dismiss();

        // An expiry one day ahead makes the same user VIP, so the VIP chapter opens after the next
        // turn back and forward.
        server.setMineAsset(Account.getInstance().getUserName(), 0, 0, System.currentTimeMillis() / 1000 + 86400);
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(() -> core.getPageContent().contains("The paid chapter."));
    }

    @Test
    public void comingBackUnpaidFromTheOrderPageLeavesTheBookOpenOnItsFeePage() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineBook(4713, 37, false);
        tapBuyButton(reader);
        // The order page's cancelled result must not close the reader or move it off the fee page.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(reader.isFinishing());
        assertTrue(core(reader).isHtmlFeePageCur());
    }

    @Test
    public void turningOnFromAPaidChapterShowsTheNextOnesPrice() throws Exception {
        // Chapter 3 is priced 24 above chapter 2, so 37 + 24 = 61 on the next fee page, at chapter
        // index 2.
        Activity_BookBrowser_TXT reader = openOnlineBook(4714, 37, false);
        LayoutCore core = core(reader);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(() -> core.getPageContent().contains("61"));
        assertEquals(2, core.getChapIndexCur());
    }

    @Test
    public void aFeePageWithoutAnOrderShowsNoUnfilledButton() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineBook(4715, 0, false);
        String page = core(reader).getPageContent();
        // With price 0 the server knows no chapter, and the page shows the chapter title but not
        // the raw name fee_page_download_more.
        assertTrue(page, page.contains("第2章 Paid") && !page.contains("fee_page_download_more"));
    }

    /**
     * The fee page's reward video offer: it asks a signed-out reader to sign in; signed in and bound,
     * a video closed early claims nothing and the chapter stays locked; a watched one has the server
     * give the chapter, which opens.
     */
    @Test
    public void theFeePagesVideoOfferUnlocksTheChapterOnlyWithAWatchedVideo() throws Exception {
        Activity_BookBrowser_TXT reader = openOnlineBook(4716, 37, false);
        LayoutCore core = core(reader);
        assertTrue(core.getPageContent(), core.getPageContent().contains("看视频免费读本章"));
        // The offer sits near the bottom, at 0.95 of the height; a signed-out reader is sent to
        // the login page.
        tapFeePage(reader, 0.95f);
        assertEquals(LoginActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        server.addAccount("r5", "t5", "Reader", "13800000000", "", "");
        // The reader is signed in and bound to a phone by writing the account preferences
        // directly, after the held preferences object is dropped.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "r5").putString("k12_user_name", "r5").putString("k12_token", "t5")
                .putString("session_id", "s1").putBoolean("logged_in", true).putString("bind_phone", "13800000000").commit();
        tapFeePage(reader, 0.95f);
        // Without watchNextVideo the video does not count as watched: no claim reaches the server
        // and the chapter stays locked.
        assertEquals(0, server.hits("/api/order/watch"));
        assertTrue(core.isHtmlFeePageCur());

        AdPlugin.watchNextVideo();
        tapFeePage(reader, 0.95f);
        waitFor(() -> core.getPageContent().contains("The paid chapter."));
        // The server records the chapter as owned by the signed-in user.
        assertTrue(server.owns("r5", "4716", "2"));
    }

    /**
     * An online book {@code bid} of three chapters on the shelf, the second sold at {@code price} (0: the server
     * does not know it) and the third at 24 more, opened and turned to the second one's fee page.
     */
    private Activity_BookBrowser_TXT openOnlineBook(int bid, int price, boolean vip) throws Exception {
        // Each call starts its own server on a free port; stopServer stops it after the test.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        server.setBookFee(String.valueOf(bid), false, 20);
        // With price 0 no chapter is set, which is the "server does not know it" case.
        if (price > 0) {
            server.setChapter(String.valueOf(bid), 2, "第2章 Paid\nThe paid chapter.\n", price);
            server.setChapter(String.valueOf(bid), 3, "第3章 More\nThe next paid chapter.\n", price + 24);
        }
        if (vip) {
            server.setVipBook(String.valueOf(bid));
        }
        ActivityBookShelf main = StartTest.startToMainScreen();
        // External storage is set as mounted before any chapter path is built or written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String first = PATH.getChapPathName(bid, 1);
        // write uses a bare FileOutputStream, which does not create folders, so the chapter folder
        // is made first.
        new File(first).getParentFile().mkdirs();
        write(first, "第1章 Free\nThe free chapter.\n");
        write(PATH.getChapListPathName_New(bid), "{\"chapters\":[\"第1章 Free\",\"第2章 Paid\",\"第3章 More\"]}");
        BookItem book = new BookItem();
        book.mFile = first;
        book.mName = "Online " + bid;
        book.mType = 24;
        book.mBookID = bid;
        DBAdapter.getInstance().insertBook(book);
        Intent intent = new Intent(main, Activity_BookBrowser_TXT.class).putExtra("FilePath", first);
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        idle();
        LayoutCore core = core(reader);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // For price 0 the check is contains(""), which is always true, so only the fee page itself
        // is waited for.
        waitFor(() -> core.isHtmlFeePageCur() && core.getPageContent().contains(price > 0 ? String.valueOf(price) : ""));
        return reader;
    }

    /** Taps the fee page's buy button, the upper of the two that share its lower middle quarter, and waits for what it opens. */
    private static void tapBuyButton(Activity_BookBrowser_TXT reader) throws Exception {
        tapFeePage(reader, 0.8f);
        // && binds tighter than ||, so this waits for a started activity or for a dialog that
        // exists and is showing.
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Closes the reading guide and the menu (a tap in the middle opens it), then taps the fee page at {@code heightPart} of its height. */
    private static void tapFeePage(Activity_BookBrowser_TXT reader, float heightPart) {
        View root = reader.getWindow().getDecorView();
        WindowControl control = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "mControl");
        // The first tap at the upper middle is followed by up to three more while window 900000000
        // is showing, so the fee page is not covered when it is tapped.
        tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        for (int i = 0; i < 3 && control.isShowing(900000000); i++) {
            tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        }
        // Drains the activities already started, so a test's next getNextStartedActivity sees only
        // what the fee-page tap starts.
        while (shadowOf(reader).getNextStartedActivity() != null) {
            // the screens started before
        }
        tap(reader, root.getWidth() / 2f, root.getHeight() * heightPart);
    }

    private static LayoutCore core(Activity_BookBrowser_TXT reader) {
        return ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
    }

    private static void write(String path, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 50 tries 100 ms apart, about 5 s, idling the looper each time so page loads and
        // server answers are shown.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
