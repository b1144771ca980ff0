package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import data.readhistory.ReadHistoryDatabase;
import model.readhistory.ReadHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class ReadHistoryTest {

    /** Jobs B.1, B.2 and B.6: list my history newest first, search inside it, delete a row. */
    @Test
    public void theHistoryListsSearchesAndDeletesWhatTheReaderRecorded() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The database singleton may still hold the file of an earlier test's application.
        ReflectionHelpers.setStaticField(ReadHistoryDatabase.class, "instance", null);
        record("7101", "Alpha Story");
        Thread.sleep(5);
        record("7102", "Beta Tale");

        ReadHistoryFragment history = new ReadHistoryFragment();
        main.getCoverFragmentManager().startFragment(history);
        final RecyclerView list = history.getView().findViewById(R.id.rv_list);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("[Beta Tale, Alpha Story]", titles(list).toString());

        history.showSearch();
        EditText search = history.getView().findViewById(R.id.search_edit_id);
        search.setText("Alpha");
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Alpha Story]", titles(list).toString());
        search.setText("");
        await(() -> list.getAdapter().getItemCount() == 2);

        // A long press selects the row and opens edit mode; delete asks first.
        list.getChildAt(0).performLongClick();
        idle();
        assertTrue(history.isEditMode());
        history.getView().findViewById(R.id.delete_view).performClick();
        idle();
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Alpha Story]", titles(list).toString());
        List<ReadHistoryItem> left = ReadHistoryDatabase.getInstance().searchHistory(Account.getInstance().getUserName(), "");
        assertEquals(1, left.size());
        assertEquals("7101", left.get(0).bookId);
    }

    private static void record(String id, String name) {
        Map<String, String> book = new HashMap<>();
        book.put("bookId", id);
        book.put("bookName", name);
        book.put("bookPath", "/books/" + id + ".epub");
        book.put("bookAuthor", "Someone");
        book.put("type", "3");
        MineRely.insertReadHistory(book);
    }

    private static List<String> titles(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(StartTest.texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
