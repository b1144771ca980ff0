/*
 * Drives the shelf tab from the launcher: addBooks writes TXT files and inserts their rows, and
 * the tests then start to the main screen, open the shelf and act on its grid. They check the
 * reader launch and app state, recovery of a book left open, deletion through the edit bar,
 * sorting by name, the empty view and scrolling back to the top. idle advances the main looper in
 * 50 ms steps so posted and delayed work runs between actions. Because insertBook lays each new
 * book first, the grid shows the names in reverse of the order passed to addBooks.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shelf tab's jobs, each from the launcher with books the way the import puts them on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    /**
     * Clearing the static instance makes the next test build its settings afresh, so the name sort
     * saved in one test does not order another's shelf.
     */
    @After
    public void forgetTheSortMode() {
        // the settings singleton outlives the test's preferences
        ReflectionHelpers.setStaticField(ConfigMgr.class, "instance", null);
    }

    /**
     * Puts TXT books on the shelf as the import does: a file in the app's storage and its row
     * through DBAdapter.insertBook (which also lays it on the shelf, newest first). Returns the paths.
     */
    static String[] addBooks(String... names) throws Exception {
        // No book id is set here, unlike the share test; rows are told apart by name and file
        // path.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        dir.mkdirs();
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i] + ".txt");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("The text of " + names[i] + ".\n").getBytes("UTF-8"));
            }
            BookItem book = new BookItem();
            book.mFile = file.getAbsolutePath();
            book.mName = names[i];
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
            paths[i] = book.mFile;
        }
        // Paths come back in the order the names were given, not grid order: for addBooks("Beta",
        // "Alpha") grid cell 0 is Alpha, paths[1].
        return paths;
    }

    /** Taps the shelf tab and returns the shelf fragment once its grid is filled. */
    static BookShelfFragment openShelf(ActivityBookShelf main) {
        // The tab is tapped only when another tab is current, since tapping the shelf tab while on
        // it scrolls the grid to the top, as the last test checks.
        if (MainTabConfig.currentPosition != 0) {
            Util.resetLastClickTime();
            StartTest.tabs(main).getTab(0).performClick();
        }
        idle(500);
        Object tabFragment = ReflectionHelpers.getField(main, "mainTabFragment");
        Object[] slots = ReflectionHelpers.getField(tabFragment, "fragmentSlots");
        return ReflectionHelpers.getField(slots[0], "fragment");
    }

    static GridView grid(BookShelfFragment shelf) {
        return ReflectionHelpers.getField(shelf, "shelfGrid");
    }

    /**
     * Moves looper time forward in 50 ms steps with a short real sleep between them, so work from
     * other threads can be posted and run; idle(500) makes ten steps.
     */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the loop goes on with its
                // remaining steps.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void tappingATxtBookOpensTheReaderWithItsPath() throws Exception {
        String[] paths = addBooks("Beta", "Alpha");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = openShelf(main);
        GridView grid = grid(shelf);
        assertEquals(2, grid.getChildCount());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start opened
        }
        Util.resetLastClickTime();
        // Cell 0 is Alpha, the book added last, so the reader is expected with paths[1].
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle(200);
        ShadowActivity.IntentForResult reader = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(reader);
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.intent.getComponent().getClassName());
        assertEquals(paths[1], reader.intent.getStringExtra("FilePath"));
        // a book is open (state 2, reopened if the process dies) until the reader's result reaches the shelf
        assertEquals(2, AppState.getState());
        shadowOf(main).receiveResult(reader.intent, Activity.RESULT_OK, new Intent());
        idle(100);
        assertEquals(1, AppState.getState());

        // beside another app (multi-window), a book opens without the animation
        main.onMultiWindowModeChanged(true);
        try {
            Util.resetLastClickTime();
            // Cell 1 is Beta, whose path is paths[0].
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            idle(200);
            assertEquals(paths[0], shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("FilePath"));
        } finally {
            main.onMultiWindowModeChanged(false);
        }
    }

    @Test
    public void aBookLeftOpenWhenTheProcessDiedIsReopened() throws Exception {
        String[] paths = addBooks("Beta", "Alpha");
        // a returning user's reader was open (state 2) with Beta two minutes ago when the process was killed
        GuideHelper.saveGuideVersion(Device.APP_UPDATE_VERSION);
        AppState.setState(2);
        // The recovery key is Beta's database id, looked up by its path, and the time is two
        // minutes before now.
        SPHelperTemp.getInstance().setLong("state_recover_key_id", DBAdapter.getInstance().queryBook(paths[0]).mID);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis() - 120000);
        ActivityBookShelf main = StartTest.startToMainScreen();
        openShelf(main);
        Intent reader = null;
        // Goes through every started activity and keeps the last reader intent; the component
        // check comes first because an intent may carry none.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && Activity_BookBrowser_TXT.class.getName().equals(next.getComponent().getClassName())) {
                reader = next;
            }
        }
        assertNotNull(reader);
        assertEquals(paths[0], reader.getStringExtra("FilePath"));
    }

    /** A long press enters edit mode with that book selected; a tap selects another. */
    static void selectTwo(GridView grid) {
        // Long-press of cell 0, then a tap on cell 1 in edit mode, leaves two books selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        idle(300);
        Util.resetLastClickTime();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(300);
    }

    @Test
    public void twoSelectedBooksAreDeletedThroughTheEditBar() throws Exception {
        // The grid shows Alpha, Beta, Gamma, so selectTwo picks Alpha and Beta and only Gamma
        // stays in the database.
        addBooks("Gamma", "Beta", "Alpha");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = openShelf(main);
        GridView grid = grid(shelf);
        assertEquals(3, grid.getChildCount());
        selectTwo(grid);
        View bar = main.findViewById(R.id.bottom_ll);
        assertTrue(StartTest.texts(bar).toString(), StartTest.texts(bar).contains("删除(2)"));

        Util.resetLastClickTime();
        // The edit bar's view tagged 1 is the one this test uses to delete.
        bar.findViewWithTag(1).performClick();
        idle(100);
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.btn_ok, R.string.btn_ok);
        // A long idle gives the deletion and the grid's reload time to finish before the database
        // and grid are read.
        idle(1500);
        List<String> left = new ArrayList<>();
        for (BookItem book : DBAdapter.getInstance().queryALLBook()) {
            left.add(book.mName);
        }
        assertEquals(Arrays.asList("Gamma"), left);
        assertEquals(1, grid.getChildCount());
        // the shelf left edit mode: the edit bar is gone
        assertNull(main.findViewById(R.id.bottom_ll));
    }

    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads each cell as a BookImageView and takes its first item's name, so cell order is
            // grid order.
            names.add(((BookImageView) grid.getChildAt(i)).getItem(0).bookName);
        }
        return names;
    }

    @Test
    public void sortByNameReordersTheShelfAndIsKept() throws Exception {
        // Added as Alpha, Gamma, Beta, they show newest first as Beta, Gamma, Alpha before the
        // sort.
        addBooks("Alpha", "Gamma", "Beta");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = openShelf(main);
        GridView grid = grid(shelf);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(grid));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        idle(300);
        Util.resetLastClickTime();
        // The view tagged 12 on the edit bar opens the sort dialog.
        main.findViewById(R.id.bottom_ll).findViewWithTag(12).performClick();
        idle(100);
        Util.resetLastClickTime();
        ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_sort_by_name).performClick();
        idle(1000);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(grid));
        // The sort mode is kept in the preferences, and the database order changes with it, as the
        // list read below shows.
        assertEquals(ConfigMgr.ReadConfig.SORT_BY_NAME, SPHelper.getInstance().getInt("config_bookshelf_sort_mode", 0));
        List<String> stored = new ArrayList<>();
        for (BookItem book : DBAdapter.getInstance().queryALLBook()) {
            stored.add(book.mName);
        }
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), stored);
    }

    @Test
    public void anEmptiedShelfShowsItsEmptyViewBelowTheTitleBar() throws Exception {
        addBooks("Beta", "Alpha");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = openShelf(main);
        GridView grid = grid(shelf);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        idle(300);
        // select all, then delete
        StartTest.find(main.getWindow().getDecorView(), main.getString(R.string.public_select_all)).performClick();
        idle(100);
        View bar = main.findViewById(R.id.bottom_ll);
        assertTrue(StartTest.texts(bar).toString(), StartTest.texts(bar).contains("删除(2)"));
        Util.resetLastClickTime();
        bar.findViewWithTag(1).performClick();
        idle(100);
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.btn_ok, R.string.btn_ok);
        idle(1500);
        assertEquals(0, grid.getChildCount());
        View tip = StartTest.find(shelf.getView(), main.getString(R.string.bookshelf_none_book_tip));
        assertNotNull(StartTest.texts(shelf.getView()).toString(), tip);
        assertTrue(tip.isShown());
        // the title bar with the read time lies at the top edge, on screen
        View toolbar = ReflectionHelpers.getField(shelf, "toolbar");
        assertTrue(toolbar.isShown());
        // The title bar's Y must be exactly 0, at the top edge.
        assertEquals(0f, toolbar.getY(), 0f);
    }

    @Test
    public void reTappingTheShelfTabScrollsToTheTop() throws Exception {
        // Fifteen books give the grid rows enough to scroll.
        addBooks("B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9", "B10", "B11", "B12", "B13", "B14", "B15");
        ActivityBookShelf main = StartTest.startToMainScreen();
        BookShelfFragment shelf = openShelf(main);
        GridView grid = grid(shelf);
        // the user scrolls the grid up by some rows
        for (int i = 0; i < 4; i++) {
            grid.scrollListBy(200);
            idle(50);
        }
        idle(300);
        // Makes sure the grid did scroll, or the final check would pass without the tab doing
        // anything.
        assertTrue(grid.getFirstVisiblePosition() > 0);

        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(0).performClick();
        // A long idle lets the scroll back to the top run to its end.
        idle(2000);
        assertEquals(0, grid.getFirstVisiblePosition());
    }
}
