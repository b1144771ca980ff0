/*
 * Collects target folder names once, in the constructor, and draws each one as a folder
 * BookImageView. The shelf entry, when requested, comes first. Cursor rows follow in cursor order,
 * with null and repeated names dropped. getItem returns the name, which is what a caller uses as
 * the move target.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Folders offered as targets when moving books: optionally the shelf itself first, then one cell
 * per folder row of the cursor (column shelfItemClass). Each cell is a folder
 * {@link BookImageView}; its folder name is the target. The cursor stays open (its owner closes
 * it).
 */
public class MoveToFolderAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> names = new ArrayList<>();

    public MoveToFolderAdapter(Context context, ViewGridMoveToFolder grid, Cursor cursor, boolean showShelf) {
        this.context = context;
        if (showShelf) {
            names.add(DBAdapter.CLASS_SHELF);
        }
        if (cursor != null) {
            // A cursor without the shelfItemClass column yields no folders rather than an error.
            int column = cursor.getColumnIndex("shelfItemClass");
            if (column >= 0 && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(column);
                    // The contains check lists a folder once even if several rows name it. It also
                    // drops a row naming the shelf when the shelf is already first.
                    if (name != null && !names.contains(name)) {
                        names.add(name);
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageView view = convertView instanceof BookImageView
                ? (BookImageView) convertView : new BookImageView(context);
        String name = names.get(position);
        boolean shelf = DBAdapter.CLASS_SHELF.equals(name);
        // The shelf cell gets no book list; each folder cell shows the books BookShelfManager
        // holds for that name.
        view.setFolder(name, shelf ? null : BookShelfManager.getInstance().getFolderBooks(name), position);
        return view;
    }
}
