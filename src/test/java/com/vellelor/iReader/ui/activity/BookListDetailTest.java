/*
 * Robolectric tests of book-list screens against a local AppServer. Each test signs in through the
 * account preferences and seeds a two-book list. It drives the real activities and fragments,
 * polling with await while main-looper time is advanced, and checks both what the page shows and
 * what the server stored. tearDown logs out and clears Account's cached preferences, so one test's
 * sign-in doesn't carry into the next.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.AppServer;

/** A book list from a store page or the user's lists: its detail shows its books, like and collect reach the server, the edit screen renames it and adds a book. */
@RunWith(RobolectricTestRunner.class)
public class BookListDetailTest {

    /**
     * Started in setUp; a test that stops it itself sets it to null so tearDown skips it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Account is a singleton. Logging out and nulling its prefs field keeps this test's
        // session out of later tests.
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /**
     * Up to 500 rounds, each a 10 ms sleep plus 900 ms of main-looper time, so tasks the screens
     * post with a delay get to run. Asserts the condition at the end.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        }
        assertTrue(done.call());
    }

    /**
     * Joining with | lets a check match a whole text by including the separator, as the first test
     * does with a book name followed by |.
     */
    private static String text(View view) {
        return String.join("|", StartTest.texts(view));
    }

    /** Signs in reader7; {@code owner} has a list of two books. */
    private int setUp(String owner) throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // The prefs field is cleared so Account reads the preferences written next. These mark
        // reader7 signed in with a session.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        // Books 11 and 12 get titles, so rows can be matched by name. The list id is returned for
        // the tests' server queries.
        int id = server.addBookList(owner, "周末读物");
        server.addBooksToList(id, "11", "12");
        server.setBookName("11", "山海经");
        server.setBookName("12", "水经注");
        return id;
    }

    private static BookListDetailFragment awaitDetail(ActivityBase host) throws Exception {
        // The detail counts as loaded once the second book's title appears in its rows.
        BookListDetailFragment detail = (BookListDetailFragment) host.getCoverFragmentManager().getTopFragment();
        await(() -> rows(detail.getView()).contains("水经注"));
        return detail;
    }

    /** The texts of every row of the page's book list, shown or not. */
    private static String rows(View page) {
        ListView list = (ListView) page.findViewById(R.id.listView_lv);
        StringBuilder sb = new StringBuilder();
        // Rows come from the adapter's getView rather than the ListView's children. A missing
        // adapter yields an empty string, so callers just keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(text(list.getAdapter().getView(i, null, list))).append('|');
        }
        return sb.toString();
    }

    /**
     * Depth-first search in child order, the root included; returns the first view of the type, or
     * null.
     */
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aStorePageOpensAListWhoseDetailShowsTheBooksAndLikeAndCollectReachTheServer() throws Exception {
        int[] id = {setUp("owner1")};
        StartTest.startToMainScreen();
        ActivityOnline store = Robolectric.buildActivity(ActivityOnline.class,
                new Intent().putExtra("url", URL.URL_BASE_PHP + "/zybk/channel/index")).setup().get();
        WebView web = (WebView) findView(store.getWindow().getDecorView(), WebView.class);
        // The store's WebView client must claim the book-list detail link by returning true. The
        // detail fragment must then open on top of the store activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://127.0.0.1:" + server.getPort() + "/zybook/booklist/detail?bid=" + id[0] + "&id=" + id[0]));
        BookListDetailFragment detail = awaitDetail(store);
        View page = detail.getView();
        assertTrue(rows(page), rows(page).contains("山海经|"));

        // A like must add reader7 to the list's likers on the server and raise the shown count to
        // 1.
        page.findViewById(R.id.booklist_like_num_tv).performClick();
        await(() -> server.bookListFans(id[0], true).contains("reader7"));
        await(() -> text(page).contains("赞 1"));

        View collect = page.findViewById(R.id.booklist_collect_num_tv);
        collect.performClick();
        await(() -> text(page).contains("收藏 1"));
        assertTrue(server.bookListFans(id[0], false).contains("reader7"));
        // A second tap on collect undoes the first: the count returns to 0 and the server's
        // collectors are empty.
        collect.performClick();
        await(() -> text(page).contains("收藏 0"));
        assertTrue(server.bookListFans(id[0], false).isEmpty());
    }

    @Test
    public void theEditScreenRefusesAnEmptyNameRenamesTheListAddsABookAndKeepsItToItsOwner() throws Exception {
        // The shelf book with id 13 is inserted before sign-in so the add-book screen offers it as
        // its first item.
        BookItem book = new BookItem();
        book.mBookID = 13;
        book.mName = "世说新语";
        book.mFile = "/sdcard/13.epub";
        DBAdapter.getInstance().insertBook(book);
        setUp("reader7");
        ActivityBookShelf main = StartTest.startToMainScreen();
        MineRely.startMyBookList(main);
        // startMyBookList only records an intent under Robolectric, so the test builds the started
        // activity from it.
        ActivityMyBookList host = Robolectric.buildActivity(ActivityMyBookList.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lists = (ListView) findView(host.getWindow().getDecorView(), ListView.class);
        await(() -> lists.getAdapter().getCount() == 1);
        // The list's row shows its name followed by the book count.
        assertEquals("周末读物（2本）", lists.getAdapter().getItem(0));
        shadowOf(lists).performItemClick(0);
        BookListDetailFragment detail = awaitDetail(host);

        detail.getView().findViewById(R.id.booklist_edit_bt).performClick();
        // The edit button starts ActivityDetailEdit for a result; the test builds it from that
        // intent.
        Intent editIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityDetailEdit edit = Robolectric.buildActivity(ActivityDetailEdit.class, editIntent).setup().get();
        View editPage = edit.getWindow().getDecorView();
        await(() -> text(editPage).contains("周末读物") && rows(editPage).contains("水经注"));

        editPage.findViewById(R.id.booklist_name_tv).performClick();
        // The rename window is reached two parents up from its done button; its first child is the
        // name field.
        WindowBookListEdit window = (WindowBookListEdit) StartTest.find(editPage, "完成").getParent().getParent();
        EditText name = (EditText) window.getChildAt(0);
        name.setText(" ");
        StartTest.find(window, "完成").performClick();
        assertEquals(edit.getString(R.string.booklist_detail_name_is_empty), ShadowToast.getTextOfLatestToast());
        // After the refused blank name, the server must still hold the list under its old name.
        assertNotNull(server.bookListBooks("reader7", "周末读物"));

        name.setText("春日书单");
        // Pending main-thread tasks from the refused attempt run before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        StartTest.find(window, "完成").performClick();
        await(() -> server.bookListBooks("reader7", "春日书单") != null);
        await(() -> window.getParent() == null && text(editPage).contains("春日书单"));

        editPage.findViewById(R.id.add_book).performClick();
        Intent addIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ActivityBookListAddBook add = Robolectric.buildActivity(ActivityBookListAddBook.class, addIntent).setup().get();
        ListView shelf = (ListView) findView(add.getWindow().getDecorView(), ListView.class);
        assertEquals("世说新语", shelf.getAdapter().getItem(0));
        shadowOf(shelf).performItemClick(0);
        await(add::isFinishing);
        // The server's list must now hold the new book after the two it had, in that order.
        assertEquals("[11, 12, 13]", String.valueOf(server.bookListBooks("reader7", "春日书单")));
        // Robolectric doesn't deliver activity results itself, so the add screen's result is
        // handed to the edit screen here. The edit screen must then show book 13's row.
        shadowOf(edit).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        await(() -> rows(editPage).contains("书号 13"));

        // the privacy switch's second choice keeps the list to its owner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        editPage.findViewById(R.id.booklist_switch_iv).performClick();
        // The switch opens a popup window; its second choice makes the list private.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_second_tv).performClick();
        await(() -> edit.getString(R.string.booklist_detail_name_self_see).equals(ShadowToast.getTextOfLatestToast()));

        // with no network, making it public fails and stays unset, so a second try asks again
        server.stop();
        server = null;
        // Run twice so the first failure must leave the switch ready to ask again.
        // ShadowToast.reset clears the old toast, so each await sees only its own attempt's toast.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            editPage.findViewById(R.id.booklist_switch_iv).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_first_tv).performClick();
            await(() -> edit.getString(R.string.booklist_detail_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
