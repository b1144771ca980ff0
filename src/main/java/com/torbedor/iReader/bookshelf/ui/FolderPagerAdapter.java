/*
 * Builds one ViewGridFolder page per name in classNames and fills it with the books
 * BookShelfManager loads for that folder. The ViewPager creates pages lazily through
 * instantiateItem and drops them through destroyItem, and the view itself is the page key. Because
 * getItemPosition always answers POSITION_NONE, every notifyDataSetChanged, as setClassNames does,
 * discards and rebuilds all live pages and reloads their books.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torbedor.iReader.bookshelf.manager.BookShelfManager;

import java.util.ArrayList;

/**
 * One page per folder: a {@link ViewGridFolder} showing the folder's books. Each page's view id is
 * its position, so the shelf finds the current page with findViewById(currentItem).
 */
public class FolderPagerAdapter extends PagerAdapter {

    private final Context context;
    private ArrayList<String> classNames;

    public FolderPagerAdapter(Context context, ArrayList<String> classNames) {
        this.context = context;
        // A null list is replaced with an empty one, so getCount never fails.
        this.classNames = classNames == null ? new ArrayList<String>() : classNames;
    }

    /** Replaces the folder names; every page is built again. */
    public void setClassNames(ArrayList<String> classNames) {
        this.classNames = classNames == null ? new ArrayList<String>() : classNames;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return classNames.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String name = classNames.get(position);
        ViewGridFolder grid = new ViewGridFolder(context);
        // The id is the position: the third folder's page gets id 2, and the shelf uses this to
        // look up the current page.
        grid.setId(position);
        grid.setmClassName(name);
        grid.setNumColumns(GridView.AUTO_FIT);
        // Auto-fit columns of the book cell width with uniform spacing, so the column count
        // follows the page width.
        grid.setColumnWidth(BookImageView.ITEM_WIDTH);
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setSelector(android.R.color.transparent);
        grid.setAdapter(new FolderBookAdapter(context, BookShelfManager.getInstance().loadFolderBooks(name)));
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
