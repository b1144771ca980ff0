/*
 * Drives the reader through the menu that a selection in an open book shows, under Robolectric.
 * Each test first calls openSelected. It opens a two-chapter book through ReaderTest, long-presses
 * the first paragraph, starts an AppServer on a free port, and points the app's custom host and a
 * signed-in account at that server. The test then clicks a selection-menu item, fills in the
 * dialog that opens, and uses await to pump the main looper until the server has recorded the
 * request. The server field is shared by openSelected, the tests and tearDown, which stops the
 * server and signs the account out.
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
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.BookNotePresenter;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.AppServer;

/** Jobs on a selection in the open book: write an idea, share it as a card, report an error. */
@RunWith(RobolectricTestRunner.class)
public class ReaderIdeaTest {

    /**
     * Set by openSelected. It stays null if a test fails before the server starts, which is why
     * tearDown checks it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        Account.getInstance().logout();
        // Clears the singleton's prefs field, the same field openSelected clears before writing
        // the account preferences, so no test inherits the previous test's account state.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @Test
    public void anIdeaWrittenOnASelectionIsSavedPostedAndListedBack() throws Exception {
        // openSelected returns only once window 900000003 shows after the long press.
        Activity_BookBrowser_TXT reader = openSelected("Idea Book");
        // The top fragment is the BookBrowserFragment. It is kept so its book, ideaManager and
        // other private fields can be read by reflection.
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        clickInSelectionMenu(reader, R.string.read_highlight_note);
        Dialog panel = ShadowDialog.getLatestDialog();
        View panelRoot = panel.getWindow().getDecorView();
        find(panelRoot, ZyEditText.class).setText("A fine start");
        // With the box unchecked the idea is written as public, the same way submitIdea does it.
        find(panelRoot, android.widget.CheckBox.class).setChecked(false);
        StartTest.find(panelRoot, reader.getString(R.string.editor_submit)).performClick();
        // Posting happens off the main thread, so the test waits here instead of asserting at
        // once.
        await(() -> server.ideas().size() == 1);
        Map<String, String> idea = server.ideas().get(0);
        assertEquals("A fine start", idea.get("remark"));
        // The server stores every form field as a string, so the note type is compared as "2".
        assertEquals("2", idea.get("noteType"));
        // Besides being posted, the idea is kept locally as the book's first highlight, carrying
        // the same remark.
        BookHighLight saved = ReflectionHelpers.<ReadBook>getField(fragment, "book").getHighlights().get(0);
        assertEquals("A fine start", saved.remark);

        // listed back: the paragraph's idea list comes from the server, and a praise on its row counts there
        IdeaManager ideas = ReflectionHelpers.getField(fragment, "ideaManager");
        List<IdeaBean> listed = new ArrayList<>();
        // Requests page 1, with 15 per page, of the ideas on the saved highlight's group. The
        // callback appends every list it gets, so a size of exactly one means only the posted idea
        // came back.
        ideas.loadParagraphIdeas(1, saved.getGroupId(), saved, 1, 15, "", (ok, list, page, size, last) -> listed.addAll(list));
        await(() -> listed.size() == 1);
        assertEquals("A fine start", listed.get(0).remark);
        // IdeaListAdapter is an inner class of BookBrowserFragment, so it is loaded by name. It is
        // built by reflection with its outer fragment, a list and two boolean flags.
        Class<?> adapterType = Class.forName("com.torbedor.iReader.read.ui.BookBrowserFragment$IdeaListAdapter");
        // The list is a new ArrayList, but it holds the same IdeaBean objects as listed, so a like
        // counted through the adapter shows on listed.get(0).
        BaseAdapter adapter = (BaseAdapter) ReflectionHelpers.callConstructor(adapterType,
                ReflectionHelpers.ClassParameter.from(BookBrowserFragment.class, fragment),
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(listed)),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Renders row 0 into a throwaway parent and clicks that row's iv_up button.
        adapter.getView(0, null, new FrameLayout(reader)).findViewById(R.id.iv_up).performClick();
        await(() -> listed.get(0).likeNum == 1);

        // shared from the book's notes list, the idea passes the server's note check and shows on the card
        Bundle args = new Bundle();
        // The notes fragment is keyed by the book's file path, which it uses to find this book's
        // notes.
        args.putString(BookNotePresenter.KEY_BOOK_PATH, ReflectionHelpers.<ReadBook>getField(fragment, "book").getBookItem().mFile);
        BookNoteListFragment notes = new BookNoteListFragment();
        reader.getCoverFragmentManager().startFragment(notes, args);
        // Lets the fragment load and lay out its list before its rows are read.
        ReaderTest.idle();
        ListView rows = (ListView) notes.getView().findViewById(R.id.cloudNoteBookList);
        // Builds row 1's view straight from the adapter, without scrolling, and clicks its share
        // action.
        StartTest.find(rows.getAdapter().getView(1, null, rows), reader.getString(R.string.note_action_share)).performClick();
        // The share card dialog is the one that opens after the server's note check.
        await(() -> ShadowDialog.getLatestDialog() instanceof UIShareCard && ShadowDialog.getLatestDialog().isShowing());
        // Exactly one note check request must have reached the server for this share.
        assertEquals(1, server.hits("/zybook/share/note/check"));
        assertTrue(StartTest.texts(ShadowDialog.getLatestDialog().findViewById(R.id.share_book_viewpager)).contains("A fine start"));
    }

    @Test
    public void tapsOnAnIdeasLineAndOnTheInfoBarsIdeaCountListTheirIdeas() throws Exception {
        Activity_BookBrowser_TXT reader = openSelected("Idea List Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();
        clickInSelectionMenu(reader, R.string.read_highlight_note);
        submitIdea(reader, control, "On the line");
        await(() -> server.ideas().size() == 1);
        // The idea was written on the paragraph at a fifth of the height, so this tap lands on
        // that line and opens its idea list.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        ListView rows = (ListView) root.findViewById(R.id.idea_dialog_listView);
        assertTrue(StartTest.texts(rows).contains("On the line"));
        // the window lies on the page, inside its side margins
        int[] at = new int[2];
        rows.getLocationOnScreen(at);
        // The failure message shows the list's left edge and width. Both inequalities are strict,
        // so the list must clear both sides of the screen.
        assertTrue(at[0] + " " + rows.getWidth(), at[0] > 0 && at[0] + rows.getWidth() < root.getWidth());
        // Closes the idea list window before the next tap, so that tap reaches the page.
        control.dissmiss(900000002);

        // an idea written on the page from the menu is counted on the info bar, whose tap lists it
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ((View) ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "readMenuBar"), "mIdeaEntranceView")).performClick();
        submitIdea(reader, control, "On the page");
        // A tap 10 px above the bottom lands on the info bar, which shows the idea count.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() - 10);
        rows = (ListView) root.findViewById(R.id.idea_dialog_listView);
        assertTrue(StartTest.texts(rows).contains("On the page"));
    }

    /** Writes a public idea in the open idea panel and closes the menu a first public idea opens for its guide. */
    private static void submitIdea(Activity_BookBrowser_TXT reader, WindowControl control, String text) {
        // The idea panel is the dialog most recently shown.
        View panelRoot = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(panelRoot, ZyEditText.class).setText(text);
        find(panelRoot, android.widget.CheckBox.class).setChecked(false);
        StartTest.find(panelRoot, reader.getString(R.string.editor_submit)).performClick();
        // Lets the submit finish before checking whether window 900000000 opened.
        ReaderTest.idle();
        View root = reader.getWindow().getDecorView();
        // Taps at most three times and stops as soon as window 900000000 is gone, so no tap is
        // made when it never opened.
        for (int i = 0; i < 3 && control.isShowing(900000000); i++) {
            ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        }
    }

    @Test
    public void anEmptyIdeaIsRefused() throws Exception {
        Activity_BookBrowser_TXT reader = openSelected("Empty Idea Book");
        clickInSelectionMenu(reader, R.string.read_highlight_note);
        View panelRoot = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Spaces alone count as a blank idea.
        find(panelRoot, ZyEditText.class).setText("   ");
        // the editor's submit stays disabled for a blank idea, and is offered once there is text
        View submit = StartTest.find(panelRoot, reader.getString(R.string.editor_submit));
        assertFalse(submit.isEnabled());
        // Leading and trailing spaces are accepted once there is real text.
        find(panelRoot, ZyEditText.class).setText(" An idea ");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void aSelectionIsSharedAsACardWhoseImageGoesToTheShareSheet() throws Exception {
        Activity_BookBrowser_TXT reader = openSelected("Card Book");
        clickInSelectionMenu(reader, R.string.read_menu_share);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof UIShareCard);
        View page = card.findViewById(R.id.share_book_viewpager);
        List<String> texts = StartTest.texts(page);
        // The failure message lists every text the card shows.
        assertTrue(texts.toString(), texts.contains("Card Book") && texts.contains("The first chapter."));
        ImageView qr = (ImageView) page.findViewById(R.id.id_iv_qr_code);
        // Assumes the QR image is set as a BitmapDrawable. Any other drawable makes the cast
        // throw.
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with the bitmap width as the stride.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the QR code with ZXing, using TRY_HARDER so that a small rendered code is still
        // found.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        // The decoded link carries book id 7 and user reader7, both set up by openSelected.
        assertEquals(URL.URL_SHARE_BASE + "/share/7?shareUsr=reader7&isCode=1&logCa=share_show&p2=" + Device.PLATFORM_REQUEST, text);

        // 分享 → 更多: the share sheet gets the drawn card as its image, with the text
        await(() -> !ReflectionHelpers.<Boolean>getField(card, "noteChecking"));
        card.findViewById(R.id.tv_share).performClick();
        ReaderTest.idle();
        // Drains the activities started earlier, so the next one read is the share chooser.
        while (shadowOf(reader).getNextStartedActivity() != null) {
        }
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), reader.getString(R.string.share_more)).performClick();
        // The started activity is a chooser, and the send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("The first chapter."));
        android.net.Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image URI's last path segment names a file in the app cache directory, and that file
        // must not be empty.
        assertTrue(String.valueOf(image), new java.io.File(PATH.getCacheDir(), image.getLastPathSegment()).length() > 0);
    }

    @Test
    public void anErrorReportOnASelectionIsStoredByTheServer() throws Exception {
        Activity_BookBrowser_TXT reader = openSelected("Error Book");
        clickInSelectionMenu(reader, R.string.read_highlight_err);
        // Takes the first ListView found in the error dialog.
        ListView rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Clicks position 1, with id 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        await(() -> server.errorReports().size() == 1);
        Map<String, String> report = server.errorReports().get(0);
        // The server records the chosen error type as "1" and the selected text as the message.
        assertEquals("1", report.get("type"));
        assertEquals("The first chapter.", report.get("message"));
        assertEquals("Error Book", report.get("book"));
    }

    /** Opens a book of two chapters, long-presses its first paragraph, signs in reader7 on the server replacement and makes the book a store book. */
    private Activity_BookBrowser_TXT openSelected(String name) throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook(name);
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        View root = reader.getWindow().getDecorView();
        // the first touch dismisses the reading guide and opens the menu; the second closes it
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        // One timestamp starts the press. The up event is sent only after idle() has advanced the
        // main looper by 2 s, and that held time is what makes this a long press.
        long t = SystemClock.uptimeMillis();
        // The press lands at a tenth of the width and a fifth of the height, inside the first
        // paragraph.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() * 0.1f, root.getHeight() / 5f, 0));
        ReaderTest.idle();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, root.getWidth() * 0.1f, root.getHeight() / 5f, 0));
        ReaderTest.idle();
        // Port 0 lets the server pick a free port, which getPort reads back.
        server = AppServer.start(0);
        // Writes the custom host, then reloads DebugConfig so that later requests go to the local
        // server.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Clears the cached prefs before the account preferences are written below.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        // a store book (online id 7): its ideas go to the server
        ReflectionHelpers.<ReadBook>getField(fragment, "book").getBookItem().mBookID = 7;
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        // Fails here if the long press did not leave window 900000003 showing.
        assertTrue(control.isShowing(900000003));
        return reader;
    }

    /**
     * Finds the menu item by its string resource text. On failure the message lists every text in
     * the window.
     */
    private static void clickInSelectionMenu(Activity_BookBrowser_TXT reader, int text) {
        View root = reader.getWindow().getDecorView();
        View item = StartTest.find(root, reader.getString(text));
        assertNotNull(StartTest.texts(root).toString(), item);
        item.performClick();
        ReaderTest.idle();
    }

    /**
     * Depth-first search that checks v itself first and returns the first view of the type. It
     * returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Polls up to 300 times. Each round sleeps 10 ms of real time so server threads can run, then
     * advances the main looper by 500 ms. It fails if the condition is still false after the last
     * round.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.call());
    }
}
