/*
 * Checks shelf folders from start to end in one test. It writes two text files, inserts them
 * straight into the database, starts the main screen and then works the UI. A long press opens
 * edit mode, the edit bar's move opens the move-to-folder panel, and its top bar's dialog makes a
 * new folder. The test then opens the folder, renames it and moves the second book into the
 * existing folder. Each step is checked both on screen and through queryShelfItemClassById. The
 * helpers force a fixed 1080×1920 layout so the grid has child cells, and advance the looper 800
 * ms at a time.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridFolder;
import com.torbedor.iReader.bookshelf.ui.ViewGridMoveToFolder;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShelfFolderTest {

    /**
     * Move one book into a new folder, open the folder, rename it (an empty name is refused);
     * then move the other book into that existing folder.
     */
    @Test
    public void aBookGoesIntoANewFolderThatOpensAndIsRenamed() throws Exception {
        // Each book gets a real file under the app's files directory and is inserted with type 1,
        // skipping the import UI.
        for (String name : new String[]{"Alpha", "Beta"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".txt");
            try (FileWriter out = new FileWriter(file)) {
                out.write("Chapter one of " + name);
            }
            BookItem book = new BookItem();
            book.mFile = file.getAbsolutePath();
            book.mName = name;
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
        }
        ActivityBookShelf main = StartTest.startToMainScreen();
        View root = main.getWindow().getDecorView();
        ViewGridBookShelf grid = find(root, ViewGridBookShelf.class);
        layout(root);
        // The check expects Beta, the book inserted second, in the first cell.
        BookImageView beta = (BookImageView) grid.getChildAt(0);
        assertEquals("Beta", beta.getBookItem(0).bookName);

        // A long press selects the book and opens edit mode; the edit bar moves it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, beta, 0, 0);
        idle();
        // Util.resetLastClickTime is called before each click the app handles in this test.
        Util.resetLastClickTime();
        StartTest.find(root, main.getString(R.string.bookshelf_edit_move)).performClick();
        idle();

        // The panel offers the shelf; its top bar makes a new folder for the selected book.
        ViewGridMoveToFolder targets = find(root, ViewGridMoveToFolder.class);
        assertNotNull(targets);
        Util.resetLastClickTime();
        root.findViewById(R.id.folder_only_top_bar).performClick();
        idle();
        // The latest dialog is the name prompt the top bar opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Novels");
        StartTest.click(dialog, android.R.string.ok, android.R.string.ok);
        long betaId = beta.getBookItem(0).id;
        // Polls up to 50 rounds of 10 ms of real time plus 800 ms of looper time, because the
        // class change can land after the click returns.
        for (int i = 0; i < 50 && !"Novels".equals(DBAdapter.getInstance().queryShelfItemClassById(betaId)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Novels", DBAdapter.getInstance().queryShelfItemClassById(betaId));
        BookImageView folder = null;
        // the shelf may still be reloading its cells
        for (int tries = 0; tries < 50 && folder == null; tries++) {
            Thread.sleep(10);
            idle();
            layout(root);
            for (int i = 0; i < grid.getChildCount(); i++) {
                BookImageView cell = (BookImageView) grid.getChildAt(i);
                if (cell.isFolder) {
                    folder = cell;
                }
            }
        }
        assertNotNull(folder);
        assertEquals("Novels", folder.folderName);

        // Open the folder: its page lists the moved book under the folder's name.
        Util.resetLastClickTime();
        // Opens the folder through the grid's item click at the folder cell's own index.
        grid.performItemClick(folder, grid.indexOfChild(folder), 0);
        idle();
        TextView name = root.findViewById(R.id.tv_folder_name);
        assertEquals("Novels", name.getText().toString());
        ViewGridFolder page = find(root.findViewById(R.id.folder_view_pager), ViewGridFolder.class);
        assertEquals(1, page.getAdapter().getCount());
        assertEquals("Beta", ((BookItem2) page.getAdapter().getItem(0)).bookName);

        // Rename: tap the name, type, press done. A blank name changes nothing.
        Util.resetLastClickTime();
        name.performClick();
        idle();
        EditText edit = root.findViewById(R.id.etv_folder_name);
        assertTrue(edit.isShown());
        // A name of only spaces is submitted with done, and the name must stay Novels both on
        // screen and in the database.
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Novels", name.getText().toString());
        assertEquals("Novels", DBAdapter.getInstance().queryShelfItemClassById(betaId));

        Util.resetLastClickTime();
        name.performClick();
        idle();
        edit.setText("Stories");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Stories", name.getText().toString());
        assertEquals("Stories", DBAdapter.getInstance().queryShelfItemClassById(betaId));

        // Back closes the folder; the other book goes into the existing folder from the panel.
        main.onBackPressed();
        idle();
        layout(root);
        // After back, the check expects Alpha in the second cell.
        BookImageView alpha = (BookImageView) grid.getChildAt(1);
        assertEquals("Alpha", alpha.getBookItem(0).bookName);
        grid.getOnItemLongClickListener().onItemLongClick(grid, alpha, 1, 0);
        idle();
        Util.resetLastClickTime();
        StartTest.find(root, main.getString(R.string.bookshelf_edit_move)).performClick();
        idle();
        layout(root);
        // targets is the same panel view found on the first pass; it now lists just one entry, the
        // existing folder, which the next line clicks.
        assertEquals(1, targets.getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        long alphaId = alpha.getBookItem(0).id;
        // Polls for Alpha's class the same way as for Beta's.
        for (int i = 0; i < 50 && !"Stories".equals(DBAdapter.getInstance().queryShelfItemClassById(alphaId)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Stories", DBAdapter.getInstance().queryShelfItemClassById(alphaId));
    }

    /**
     * Measures and lays out the whole tree at exactly 1080×1920, which gives the grid its child
     * cells.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Each idle advances the main looper by 800 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
