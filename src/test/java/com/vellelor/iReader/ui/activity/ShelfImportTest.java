/*
 * Covers the two ways the shelf's "+" menu adds books: importing local files and receiving a book
 * over Wi-Fi. openAddMenuEntry reaches the shelf fragment through the top fragment's current slot
 * by reflection, opens the toolbar's add menu dialog, and clicks the entry with the given string.
 * The local test taps rows of the file list by their text. The Wi-Fi test posts a file to the port
 * the transfer screen reports in a toast, then adds it from the dialog. find, idle and
 * openAddMenuEntry are package-visible static helpers.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShelfImportTest {

    /** Import: the shelf's "+" menu, 本机导入, check two TXT files in a folder, import them. */
    @Test
    public void twoLocalTxtFilesAreImportedThroughTheAddMenu() throws Exception {
        // Writes two TXT files and one .doc file into a books folder on external storage; the
        // listing further down must leave out the .doc.
        File dir = new File(Environment.getExternalStorageDirectory(), "books");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        for (String name : new String[]{"First.txt", "Second.txt", "notes.doc"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write("第一章\n正文".getBytes("UTF-8"));
            }
        }
        ActivityBookShelf main = StartTest.startToMainScreen();
        openAddMenuEntry(main, R.string.bookshelf_add_local);

        LocalBookFragment local = (LocalBookFragment) main.getCoverFragmentManager().getTopFragment();
        View page = local.getView();
        ListView list = find(page, ListView.class);
        tap(list, "books/");
        // The folder's rows are the parent entry and the two TXT files, each with an unchecked
        // box; notes.doc is left out.
        assertEquals("[.., ☐ First.txt, ☐ Second.txt]", rows(list).toString());
        tap(list, "☐ First.txt");
        tap(list, "☐ Second.txt");
        // The import button's text carries the count of checked files, here 2.
        StartTest.find(page, "导入书架(2)").performClick();
        idle();

        // A successful import closes the local-file page.
        assertTrue(main.getCoverFragmentManager().getTopFragment() != local);
        List<String> names = new ArrayList<>();
        // Each book is written as name:type:path, so the checks cover the name without its
        // extension, type 1 and the file's absolute path.
        for (BookItem book : DBAdapter.getInstance().queryALLBook()) {
            names.add(book.mName + ":" + book.mType + ":" + book.mFile);
        }
        assertTrue(names.toString(), names.contains("First:1:" + new File(dir, "First.txt").getAbsolutePath()));
        assertTrue(names.toString(), names.contains("Second:1:" + new File(dir, "Second.txt").getAbsolutePath()));
        // Exactly two rows shows that nothing else, such as the .doc, was imported.
        assertEquals(names.toString(), 2, names.size());
    }

    /** Wi-Fi transfer: the "+" menu's WLAN entry opens the list; a book sent to it lands on the shelf. */
    @Test
    public void aBookSentByWifiIsListedAndPutOnTheShelf() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        openAddMenuEntry(main, R.string.bookshelf_add_wifi);
        Intent next = StartTest.awaitStarted(main);
        assertEquals(WifiSendActivity.class.getName(), next.getComponent().getClassName());
        // Builds the Wi-Fi screen from the intent the shelf actually started.
        WifiSendActivity wifi = Robolectric.buildActivity(WifiSendActivity.class, next).setup().get();
        idle();
        View page = wifi.getWindow().getDecorView();
        assertTrue(StartTest.texts(page).contains("暂无上传内容"));
        String toast = ShadowToast.getTextOfLatestToast();
        Matcher port = Pattern.compile("http://[^:]+:(\\d+)").matcher(toast);
        assertTrue(toast, port.find());

        // The name is URL-encoded because it is not ASCII; setDoOutput makes HttpURLConnection
        // send a POST with the written body.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + port.group(1)
                + "/upload?name=" + URLEncoder.encode("传书.txt", "UTF-8")).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write("第一章\n正文".getBytes("UTF-8"));
        assertEquals(200, upload.getResponseCode());
        // Two seconds of looper time let the received file reach the list and its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        RecyclerView list = find(page, RecyclerView.class);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("[传书.txt, 传输成功]", StartTest.texts(list.getChildAt(0)).toString());

        // Clicks 加入书架 in the latest dialog, which adds the received file to the shelf.
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加入书架").performClick();
        List<BookItem> books = DBAdapter.getInstance().queryALLBook();
        assertEquals(1, books.size());
        // The shelf stores the name without the .txt extension, and the file must exist at the
        // stored path.
        assertEquals("传书", books.get(0).mName);
        assertTrue(new File(books.get(0).mFile).isFile());
    }

    /** Opens the shelf's "+" menu from its toolbar and taps the entry with the text {@code entry}. */
    static void openAddMenuEntry(ActivityBookShelf main, int entry) {
        BookShelfFragment shelf = shelf(main.getCoverFragmentManager().getTopFragment());
        // This only catches a null slot fragment; a slot holding another fragment type fails in
        // shelf's cast instead.
        assertNotNull("no shelf tab", shelf);
        ZYToolbar toolbar = ReflectionHelpers.getField(shelf, "toolbar");
        // performIdentifierAction returns true only when the add menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.actionbar_bookshelf_add, 0));
        idle();
        // The add menu is shown as a dialog, so its entry is looked up in the latest dialog's
        // window.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View item = StartTest.find(menu, main.getString(entry));
        assertNotNull(StartTest.texts(menu).toString(), item);
        Util.resetLastClickTime();
        item.performClick();
        idle();
    }

    private static BookShelfFragment shelf(BaseFragment top) {
        // Calls the top fragment's getCurrentSlot by reflection and returns the slot's fragment
        // field, cast to the shelf fragment.
        Object slots = ReflectionHelpers.callInstanceMethod(top, "getCurrentSlot");
        Fragment fragment = ReflectionHelpers.getField(slots, "fragment");
        return (BookShelfFragment) fragment;
    }

    /**
     * The index of the text in the flat list is used as the row position, which works only while
     * each row gives exactly one text.
     */
    private static void tap(ListView list, String text) {
        List<String> rows = rows(list);
        int position = rows.indexOf(text);
        assertTrue(rows.toString(), position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static List<String> rows(ListView list) {
        // Lays the list out at 1080×1920 first, so its row views exist before their texts are
        // collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.addAll(StartTest.texts(list.getChildAt(i)));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        // Each idle advances the main looper by 500 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
