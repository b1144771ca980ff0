/*
 * Highlights two passages in an opened two-chapter book, then opens the notes list for that book
 * and checks that each highlight shows as one chapter header row followed by one note row. A
 * highlight is made by a touch down and up on the page, then a click on the menu entry titled with
 * R.string.read_line. The notes screen is told which book to list only by that book's file path.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.BookNotePresenter;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A book's notes list (nothing in the app opens it; it is started here over the open book, as a
 * screen of the cover stack is): the two passages highlighted in the book are its two notes.
 */
@RunWith(RobolectricTestRunner.class)
public class BookNotesTest {

    @Test
    public void aBooksNotesListShowsItsTwoNotes() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Notes Book");
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        highlightAt(reader, root.getHeight() * 0.3f);
        // A tap near the right edge moves the reader on, so the second highlight falls in chapter
        // two, as the expected rows show.
        ReaderTest.tap(reader, root.getWidth() * 0.9f, root.getHeight() / 5f);
        highlightAt(reader, root.getHeight() * 0.3f);
        // The open book is a private field of the top fragment, read through reflection; both
        // highlights must be on it before the notes list is built.
        ReadBook book = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "book");
        assertEquals(2, book.getHighlights().size());

        Bundle args = new Bundle();
        // The book file's path under KEY_BOOK_PATH is the only thing that tells the notes screen
        // which book to list.
        args.putString(BookNotePresenter.KEY_BOOK_PATH, book.getBookItem().mFile);
        BookNoteListFragment notes = new BookNoteListFragment();
        reader.getCoverFragmentManager().startFragment(notes, args);
        ReaderTest.idle();
        ListView list = (ListView) notes.getView().findViewById(R.id.cloudNoteBookList);
        StringBuilder rows = new StringBuilder();
        // Each adapter row is built fresh with no convertView, and a '|' follows every row, so two
        // notes give four rows: header, note, header, note.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(StartTest.texts(list.getAdapter().getView(i, null, list))).append('|');
        }
        // a chapter header above each note, the note's passage in its row
        assertEquals("[第1章]|[" + book.getHighlights().get(0).summary + ", , 删除, 编辑, 分享]|[第2章]|[The second chapter., , 删除, 编辑, 分享]|", rows.toString());
    }

    /**
     * Highlights the passage at height y with a down and an up at the horizontal centre, idling
     * the looper after each so the reader handles both, then clicks the menu entry whose text is
     * R.string.read_line.
     */
    private static void highlightAt(Activity_BookBrowser_TXT reader, float y) {
        View root = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, y, 0));
        ReaderTest.idle();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, root.getWidth() / 2f, y, 0));
        ReaderTest.idle();
        StartTest.find(root, reader.getString(R.string.read_line)).performClick();
        ReaderTest.idle();
    }
}
