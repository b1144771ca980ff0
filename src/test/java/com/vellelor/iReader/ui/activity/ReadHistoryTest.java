/*
 * Drives the read-history screen end to end under Robolectric. Each test reaches the shelf through
 * StartTest, resets the ReadHistoryDatabase singleton, writes rows with
 * MineRely.insertReadHistory, then opens ReadHistoryFragment and works its RecyclerView. Row views
 * exist only after titles() has measured and laid out the list, so tests call it before using
 * getChildAt. List loads and server replies arrive asynchronously, so the tests poll with await,
 * which mixes short real sleeps with simulated main-looper time. The one test that needs AppServer
 * keeps it in a field so the @After method can stop it.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.read.history.ui.ReadHistoryLayout;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import data.readhistory.ReadHistoryDatabase;
import server.AppServer;
import model.readhistory.ReadHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class ReadHistoryTest {

    /**
     * Jobs B.1, B.2 and B.6: open my history through its page route, list it newest first, search
     * inside it, delete a row.
     */
    @Test
    public void theHistoryListsSearchesAndDeletesWhatTheReaderRecorded() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The database singleton may still hold the file of an earlier test's application.
        ReflectionHelpers.setStaticField(ReadHistoryDatabase.class, "instance", null);
        record("7101", "Alpha Story");
        // The pause keeps the two records apart in time, so Beta Tale, written last, is strictly
        // the newer row and the newest-first order asserted below is fixed.
        Thread.sleep(5);
        record("7102", "Beta Tale");

        // Opening by page route and then taking the top cover fragment checks that the route
        // resolves to ReadHistoryFragment; the cast fails otherwise.
        PluginRely.startActivityOrFragment(main, "page://main/ReadHistoryFragment", null);
        ReadHistoryFragment history = (ReadHistoryFragment) main.getCoverFragmentManager().getTopFragment();
        final RecyclerView list = history.getView().findViewById(R.id.rv_list);
        // Rows load asynchronously, so this polls until both records are in the adapter.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("[Beta Tale, Alpha Story]", titles(list).toString());

        history.showSearch();
        EditText search = history.getView().findViewById(R.id.search_edit_id);
        // Typing filters the list to the one matching title, and clearing the field brings both
        // rows back.
        search.setText("Alpha");
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Alpha Story]", titles(list).toString());
        search.setText("");
        await(() -> list.getAdapter().getItemCount() == 2);

        // A long press selects the row and opens edit mode; delete asks first.
        list.getChildAt(0).performLongClick();
        // Lets the long press and the switch into edit mode run on the main looper.
        idle();
        assertTrue(history.isEditMode());
        history.getView().findViewById(R.id.delete_view).performClick();
        idle();
        // The confirmation dialog's 确定 button carries out the delete.
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Alpha Story]", titles(list).toString());
        // The delete must reach storage as well: searched for the current user with no term, the
        // database holds only book 7101.
        List<ReadHistoryItem> left = ReadHistoryDatabase.getInstance().searchHistory(Account.getInstance().getUserName(), "");
        assertEquals(1, left.size());
        assertEquals("7101", left.get(0).bookId);
    }

    /** Job B.5: a history book that lies on the shelf without its file opens through the server's book command. */
    @Test
    public void theActionButtonOpensAShelfBookThroughTheServersCommand() throws Exception {
        // Port 0 lets AppServer take any free port. The custom host preference points the app at
        // that port once DebugConfig.reload has read it.
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Registers the URL that the server's book command answers for 7201; the opened intent
        // must carry exactly this URL.
        server.addBook(7201, "https://read.example/book/7201");
        ActivityBookShelf main = StartTest.startToMainScreen();
        ReflectionHelpers.setStaticField(ReadHistoryDatabase.class, "instance", null);
        record("7201", "Gamma Road");
        // A shelf entry with the same id and a file path, so the history row counts the book as on
        // the shelf and its action button shows R.string.open.
        BookItem onShelf = new BookItem();
        onShelf.mBookID = 7201;
        onShelf.mName = "Gamma Road";
        onShelf.mFile = "/books/7201.epub";
        DBAdapter.getInstance().insertBook(onShelf);

        ReadHistoryFragment history = new ReadHistoryFragment();
        main.getCoverFragmentManager().startFragment(history);
        final RecyclerView list = history.getView().findViewById(R.id.rv_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        // Called only to lay out the list, so the row view exists for getChildAt.
        titles(list);
        ReadHistoryLayout row = (ReadHistoryLayout) list.getChildAt(0);
        assertEquals(main.getString(R.string.open), row.actionButton.getText().toString());

        // The click goes through the server. Each poll pops one started activity and keeps it only
        // if it is ACTION_VIEW, until the VIEW intent arrives.
        row.actionButton.performClick();
        final Intent[] opened = new Intent[1];
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        assertEquals("https://read.example/book/7201", opened[0].getDataString());
    }

    /** Job B.4: tapping a row opens the book's detail page (the detail plugin is not installed). */
    @Test
    public void tappingARowOpensTheBookDetail() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        ReflectionHelpers.setStaticField(ReadHistoryDatabase.class, "instance", null);
        record("7301", "Delta Sea");
        ReadHistoryFragment history = new ReadHistoryFragment();
        main.getCoverFragmentManager().startFragment(history);
        final RecyclerView list = history.getView().findViewById(R.id.rv_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        titles(list);
        // getNextStartedActivity removes what it returns, so draining it here leaves only the
        // intent that the row click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drops what the start opened.
        }

        list.getChildAt(0).performClick();
        idle();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("url"), detail.getStringExtra("url").contains("/zybook/detail?bid=7301"));
    }

    /**
     * Set only by the action-button test. JUnit makes a fresh instance for each test, so the field
     * stays null elsewhere and stopServer skips it.
     */
    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes one history row. Its bookPath follows /books/<id>.epub, the same pattern as the shelf
     * file in the action-button test.
     */
    private static void record(String id, String name) {
        Map<String, String> book = new HashMap<>();
        book.put("bookId", id);
        book.put("bookName", name);
        book.put("bookPath", "/books/" + id + ".epub");
        book.put("bookAuthor", "Someone");
        book.put("type", "3");
        MineRely.insertReadHistory(book);
    }

    /**
     * Measuring and laying out at 1080 by 1920 makes the RecyclerView bind and attach its rows.
     * The first text of each row is taken as its title.
     */
    private static List<String> titles(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(StartTest.texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    /**
     * Advances the main looper's simulated clock by 500 ms and runs whatever falls due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Runs at most 200 rounds, each a 10 ms real sleep plus 500 ms of simulated time. That is
     * about 2 s real and 100 s simulated before the final check fails with "condition not
     * reached".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
