/*
 * Tests the reading menu's catalog dialog on books opened by ReaderTest.openTwoChapterBook. Each
 * test first puts content in place (a highlight note, a page idea or a bookmark) and opens the
 * catalog with openCatalog or openTab. It then taps a row with clickRow and reads the chapter
 * index of LayoutCore through reflection to see where the reader jumped. The static helpers are
 * also used by other test classes: pickMore drives the title bar's more popup, and clickMenuItem
 * resets the click timestamp so a click made at the same simulated instant is not dropped.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The reading menu's catalog: the book's chapters, its bookmarks and its notes; a tap jumps there. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCatalogTest {

    @Test
    public void theCatalogListsTheChaptersMarksAndNotesAndATapJumpsToTheChapter() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Catalog Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        // layoutCore and book are fields of the reader fragment, read here by reflection.
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        ReadBook book = ReflectionHelpers.getField(fragment, "book");
        // Highlighting the first paragraph and then adding a highlight with text gives the notes
        // tab one entry, "a note".
        core.highlightParagraph(0);
        book.addHighlight("a note", 0xFFFF0000);

        Dialog catalog = openCatalog(reader);
        View panel = catalog.getWindow().getDecorView();
        List<String> texts = StartTest.texts(panel);
        assertTrue(texts.toString(), texts.contains("第1章 Start") && texts.contains("第2章 End"));
        // A tap on the second chapter's row must move to chapter index 1 and dismiss the dialog.
        clickRow(panel, "第2章 End");
        assertEquals(1, core.getChapIndexCur());
        assertFalse(catalog.isShowing());

        // The catalog is opened again because the row tap closed it.
        panel = openTab(reader, "笔记");
        assertTrue(StartTest.texts(panel).toString(), StartTest.texts(panel).contains("a note"));
    }

    /** An idea written on a page from the menu's idea button is listed under the notes and its row jumps back to that page. */
    @Test
    public void anIdeaWrittenOnAPageIsListedWithTheNotes() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Page Idea Book");
        View root = reader.getWindow().getDecorView();
        // Volume down turns away from the opening page, so the idea is written on a later page.
        // Volume up then returns before the notes tab is opened, so the jump back to chapter index
        // 1 is a real move.
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        java.util.ArrayList<View> entrance = new java.util.ArrayList<>();
        // The idea entrance is found by its content description, not by visible text.
        root.findViewsWithText(entrance, "idea_entrance", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        entrance.get(0).performClick();
        ReaderTest.idle();
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ReaderIdeaTest.find(editor, ZyEditText.class).setText("A page idea");
        StartTest.find(editor, reader.getString(R.string.editor_submit)).performClick();
        ReaderTest.idle();
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_UP);

        View panel = openTab(reader, "笔记");
        assertTrue(StartTest.texts(panel).toString(), StartTest.texts(panel).contains("A page idea"));
        ((View) StartTest.find(panel, "A page idea").getParent()).performClick();
        ReaderTest.idle();
        LayoutCore core = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "layoutCore");
        assertEquals(1, core.getChapIndexCur());
    }

    @Test
    public void aMarkAddedFromTheMenuIsListedKeptOnReopeningJumpedToAndDeletedFromTheList() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Marked Book");
        View root = reader.getWindow().getDecorView();
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        // Position 1 of the more list is the bookmark entry, in the order given on pickMore.
        pickMore(root, 1);

        reader.finish();
        // Finishing and rebuilding the activity from the same intent checks that the mark was
        // stored and not only held in memory.
        reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, reader.getIntent()).setup().get();
        ReaderTest.idle();
        // Returning to chapter index 0 makes the mark's jump to index 1 visible.
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        assertEquals(0, core.getChapIndexCur());
        // A mark row shows the chapter title, a line break, then the text of the marked page.
        String mark = "第2章 End\nThe second chapter.";
        clickRow(openTab(reader, "书签"), mark);
        assertEquals(1, core.getChapIndexCur());

        View panel = openTab(reader, "书签");
        View row = StartTest.find(panel, mark);
        // Climbs from the text view to the row that is a direct child of the ListView, which is
        // the view the long-click listener receives.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView marks = (ListView) row.getParent();
        // Calls the list's long-click listener directly at position 0, the only mark.
        marks.getOnItemLongClickListener().onItemLongClick(marks, row, 0, 0);
        ReaderTest.idle();
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.btn_ok, R.string.btn_ok);
        assertEquals(0, marks.getCount());
        ReadBook book = ReflectionHelpers.getField(fragment, "book");
        // Re-reading the book from its file with ReadBook.create confirms that the delete reached
        // storage.
        assertTrue(ReadBook.create(book.getBookItem().mFile).getBookMarks().isEmpty());
    }

    /** Opens the catalog at its tab named {@code tab}; its panel. */
    static View openTab(Activity_BookBrowser_TXT reader, String tab) {
        // Returns the catalog's decor view after the tab has been selected.
        View panel = openCatalog(reader).getWindow().getDecorView();
        StartTest.find(panel, tab).performClick();
        ReaderTest.idle();
        return panel;
    }

    static Dialog openCatalog(Activity_BookBrowser_TXT reader) {
        View root = reader.getWindow().getDecorView();
        // The 目录 entry shows only while the menu is open, so a tap at the page's centre opens the
        // menu when the entry is absent.
        if (StartTest.find(root, "目录") == null) {
            ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        }
        View item = StartTest.find(root, "目录");
        assertNotNull(StartTest.texts(root).toString(), item);
        item.performClick();
        ReaderTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the click left a showing dialog; that latest dialog is the catalog.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Taps the row of the catalog's list that shows {@code text}. */
    static void clickRow(View panel, String text) {
        View row = StartTest.find(panel, text);
        assertNotNull(text + " not in " + StartTest.texts(panel), row);
        // Rows may nest the text several levels deep, so the climb continues until the parent is
        // the ListView.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Scans the visible children for the text to get the child and its index. performItemClick
        // passes both, with the adapter's id, to the list's item-click listener.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartTest.find(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                ReaderTest.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + StartTest.texts(list));
    }

    /** The menu's "more" list (search, then add or delete the page's bookmark): picks one entry. */
    static void pickMore(View root, int position) {
        clickMenuItem(root, R.id.read_more);
        ReaderTest.idle();
        // The more list is shown in a popup window, the latest one the application recorded; its
        // content view is the ListView.
        ListView more = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        more.performItemClick(more.getChildAt(position), position, more.getItemIdAtPosition(position));
        ReaderTest.idle();
    }

    /**
     * Clicks a button of the menu's title bar. The bar drops a click within 500 ms of the last one,
     * which an earlier test in this process may have made at the same simulated time.
     */
    static void clickMenuItem(View root, int id) {
        Util.resetLastClickTime();
        root.findViewById(id).performClick();
    }
}
