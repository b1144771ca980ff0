/*
 * Feeds a list view with one row per book of a book list. Each row is built in code as three
 * stacked TextViews for the name, the author and the note. The list passed in is used directly, so
 * addBooks and any outside change to that list alter what the adapter shows. setEditMode decides
 * whether a locally edited note or the loaded note is shown, and the edit flag fixed at
 * construction decides where a tap leads.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import java.util.ArrayList;

/**
 * The books of a book list: each row shows the book's name, author and the owner's note. A tap
 * opens the book's detail page; in the edit screen ({@code edit}) it opens the note's editor.
 */
public class BookListDetailAdapter extends BaseAdapter {

    private final ArrayList<AbsBeanDetail> books;
    private final Activity activity;
    private final boolean edit;
    private final String bookListId;
    private int listType;
    private boolean editMode;

    public BookListDetailAdapter(CoverFragmentManager fragmentManager, ArrayList<AbsBeanDetail> books, Activity activity,
                                 boolean edit, String bookListId) {
        this.books = books;
        this.activity = activity;
        this.edit = edit;
        this.bookListId = bookListId;
    }

    public void addBooks(ArrayList<AbsBeanDetail> more) {
        // Appends in place to the shared list without calling notifyDataSetChanged, so the new
        // rows appear only at the next refresh of the list.
        books.addAll(more);
    }

    /** The list's type (1 a plain list, 2 a list that asks others for books). */
    public void setListType(int type) {
        listType = type;
    }

    /** While true the rows show the notes as loaded, not the ones edited on this screen. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public AbsBeanDetail getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast straight to LinearLayout, so convertView must come from this
        // adapter. A new row is built only when there is none to reuse.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            // Sets 15 dp at the sides and half of that above and below. For example, if 15 dp is
            // 45 px, the padding is 45, 22, 45, 22, because pad / 2 is integer division.
            int pad = Util.dipToPixel2(activity, 15);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.addView(new TextView(activity));
            row.addView(new TextView(activity));
            row.addView(new TextView(activity));
        }
        // Every item must be a BeanDetailBook; any other AbsBeanDetail subtype here throws
        // ClassCastException.
        final BeanDetailBook book = (BeanDetailBook) books.get(position);
        ((TextView) row.getChildAt(0)).setText(book.mBookName);
        ((TextView) row.getChildAt(1)).setText(book.mAuthor);
        // Turning edit mode on shows the loaded notes again, while the edits are kept in temp and
        // come back when edit mode is turned off.
        String note = book.temp.edited && !editMode ? book.temp.description : book.mBookIntruduce;
        ((TextView) row.getChildAt(2)).setText(note);
        row.getChildAt(1).setVisibility(TextUtils.isEmpty(book.mAuthor) ? View.GONE : View.VISIBLE);
        // In the edit screen the note line keeps its space even when it is empty. On other screens
        // an empty note collapses the line.
        row.getChildAt(2).setVisibility(TextUtils.isEmpty(note) && !edit ? View.GONE : View.VISIBLE);
        // A new listener is set at every bind; otherwise a recycled row would still open the book
        // it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the edit flag and the type of the hosting activity must match. Otherwise
                // even an edit-screen adapter opens the book's detail page.
                if (edit && activity instanceof ActivityDetailEdit) {
                    ((ActivityDetailEdit) activity).showAddBookEditor(book);
                } else {
                    BookListDetailHelper.openBookDetail(book.mBookId);
                }
            }
        });
        return row;
    }
}
