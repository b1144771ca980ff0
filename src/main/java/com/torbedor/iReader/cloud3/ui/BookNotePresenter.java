/*
 * Builds one CloudReadProgress in onCreate: the highlights read from the book file and the ideas
 * stored for the shelf record. A BookNoteItem summarises their counts. onViewCreated passes that
 * same object to the fragment, so onCreate must run first. deleteNote removes a single note from
 * its list and from its store. release afterwards puts empty lists in place of the loaded ones.
 */
package com.torbedor.iReader.cloud3.ui;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.BookNoteItem;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookNotes;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

import dt.DeviceStatsReporter;
import dt.DownloadHelper;
import ideastore.IdeaStore;

/**
 * Loads the notes of the shelf book named by the fragment's arguments ("bookPath", its file; the
 * optional "title" heads the screen): the book's highlights and its page ideas, and deletes them.
 */
public class BookNotePresenter extends FragmentPresenter<BookNoteListFragment> {

    public static final String KEY_BOOK_PATH = "bookPath";
    public static final String KEY_TITLE = "title";

    public BookNoteItem bookItem = new BookNoteItem();
    public CloudReadProgress noteData = new CloudReadProgress();
    /** The book's key: its online id, or for a local book the MD5 of its file name. */
    public String bookId;
    public String title;

    public BookNotePresenter(BookNoteListFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = mView.getArguments();
        // Without arguments or a path, the screen gets empty lists and no book lookup happens.
        String path = args == null ? null : args.getString(KEY_BOOK_PATH);
        title = args == null ? null : args.getString(KEY_TITLE);
        // A path that is not on the shelf gives a null book; bookName and bookId then stay null.
        BookItem book = path == null ? null : DBAdapter.getInstance().queryBook(path);
        noteData.bookPath = path;
        // Highlights come from the file path itself, so they load even when the shelf record is
        // missing.
        noteData.highlightList = path == null ? new ArrayList<BookHighLight>() : BookNotes.loadHighlights(path);
        // Ideas are looked up by the shelf record's id, so they are only loaded for a book found
        // on the shelf.
        noteData.ideaList = book == null ? new ArrayList<PercentIdeaBean>() : IdeaStore.getInstance().queryByBook(book.mID);
        if (book != null) {
            noteData.bookName = book.mName;
            bookId = DownloadHelper.getBookKey(book);
        }
        // mUnique and mBookName stay null when the book was not found.
        bookItem.mUnique = bookId;
        bookItem.mBookName = noteData.bookName;
        bookItem.mNotenums = noteData.highlightList.size();
        bookItem.mScaleNotenums = noteData.ideaList.size();
        // Example: 4 highlights and 2 ideas give mNotenums 4, mScaleNotenums 2 and mTotalNoteNum
        // 6.
        bookItem.mTotalNoteNum = bookItem.mNotenums + bookItem.mScaleNotenums;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView.setNoteData(noteData);
    }

    /** Deletes {@code note} from the book (and tells the server of a highlight), then takes its row out. */
    public void deleteNote(LocalIdeaBean note) {
        if (note instanceof BookHighLight) {
            // The whole remaining highlight list is saved back for the book path, not just the
            // removed entry.
            noteData.highlightList.remove(note);
            BookNotes.saveHighlights(noteData.bookPath, noteData.highlightList);
            ArrayList<String> uniques = new ArrayList<String>();
            // The unique id comes from the book path and the note's start and end positions; the
            // report uses bookId, which is null when the book was not found.
            uniques.add(DownloadHelper.buildUnique(noteData.bookPath, note.positionS, note.positionE));
            DeviceStatsReporter.getInstance().report(DeviceStatsReporter.ACTION_DELETE, bookId, uniques);
        } else {
            // Ideas are removed from the list and deleted from IdeaStore by their unique; no
            // report is sent for them.
            noteData.ideaList.remove(note);
            IdeaStore.getInstance().delete(note.unique);
        }
        // The row animation is started only after the data and store are already updated.
        mView.animateDeleteItem(note);
    }

    /** The screen is closing: the notes loaded for it are let go. */
    public void release() {
        // New empty lists are assigned rather than clearing the old ones; the counts in bookItem
        // are left as they were.
        noteData.highlightList = new ArrayList<BookHighLight>();
        noteData.ideaList = new ArrayList<PercentIdeaBean>();
    }
}
