/*
 * Shows a short preview of the books others added to a list. getCount caps the preview at three
 * rows even when more books are loaded. Each row is a plain padded TextView with the book's name,
 * and a tap routes through BookListDetailHelper to the book's detail page.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/** The first books others added to a book list (at most three rows); a tap opens the book's detail page. */
public class BookListReplenishAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<AbsBeanDetail> books;

    public BookListReplenishAdapter(Activity activity, ArrayList<AbsBeanDetail> books, String bookListId,
                                    String bookListName, String canAdd) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public int getCount() {
        // For example, five books give three rows, two books give two, and an empty list gives
        // none.
        return Math.min(3, books.size());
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
        // Reuses the recycled view only when it is a TextView and builds one otherwise. Padding
        // and listener are set again at every bind, so a reused row fits the current book.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        int pad = Util.dipToPixel2(activity, 15);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        // Every item must be a BeanDetailBook, or the cast throws.
        final BeanDetailBook book = (BeanDetailBook) books.get(position);
        row.setText(book.mBookName);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListDetailHelper.openBookDetail(book.mBookId);
            }
        });
        return row;
    }
}
