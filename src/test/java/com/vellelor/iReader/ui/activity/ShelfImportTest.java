package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfImportTest {

    /** Import: the shelf's "+" menu, 本机导入, check two TXT files in a folder, import them. */
    @Test
    public void twoLocalTxtFilesAreImportedThroughTheAddMenu() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "books");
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
        assertEquals("[.., ☐ First.txt, ☐ Second.txt]", rows(list).toString());
        tap(list, "☐ First.txt");
        tap(list, "☐ Second.txt");
        StartTest.find(page, "导入书架(2)").performClick();
        idle();

        assertTrue(main.getCoverFragmentManager().getTopFragment() != local);
        List<String> names = new ArrayList<>();
        for (BookItem book : DBAdapter.getInstance().queryALLBook()) {
            names.add(book.mName + ":" + book.mType + ":" + book.mFile);
        }
        assertTrue(names.toString(), names.contains("First:1:" + new File(dir, "First.txt").getAbsolutePath()));
        assertTrue(names.toString(), names.contains("Second:1:" + new File(dir, "Second.txt").getAbsolutePath()));
        assertEquals(names.toString(), 2, names.size());
    }

    /** Opens the shelf's "+" menu from its toolbar and taps the entry with the text {@code entry}. */
    static void openAddMenuEntry(ActivityBookShelf main, int entry) {
        BookShelfFragment shelf = shelf(main.getCoverFragmentManager().getTopFragment());
        assertNotNull("no shelf tab", shelf);
        ZYToolbar toolbar = ReflectionHelpers.getField(shelf, "toolbar");
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.actionbar_bookshelf_add, 0));
        idle();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View item = StartTest.find(menu, main.getString(entry));
        assertNotNull(StartTest.texts(menu).toString(), item);
        item.performClick();
        idle();
    }

    private static BookShelfFragment shelf(BaseFragment top) {
        Object slots = ReflectionHelpers.callInstanceMethod(top, "getCurrentSlot");
        Fragment fragment = ReflectionHelpers.getField(slots, "fragment");
        return (BookShelfFragment) fragment;
    }

    private static void tap(ListView list, String text) {
        List<String> rows = rows(list);
        int position = rows.indexOf(text);
        assertTrue(rows.toString(), position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static List<String> rows(ListView list) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
