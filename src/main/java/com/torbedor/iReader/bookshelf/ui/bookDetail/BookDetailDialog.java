/*
 * Builds a full-width ViewPager 220 dp high, fed by a BookDetailPagerAdapter over the shelf
 * selection as read at construction. Callers put getView into their dialog and pass the close
 * listener through to the adapter.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.ui.ShelfSelection;

/**
 * Content of the shelf's book-details dialog: a pager over the selected books' details. The host
 * puts {@link #getView()} into its dialog and closes the dialog when the listener is told.
 */
public class BookDetailDialog {

    private final ViewPager pager;
    private final BookDetailPagerAdapter adapter;

    public BookDetailDialog(Activity activity) {
        pager = new ViewPager(activity);
        // 220 dp converted to pixels with the display density, e.g. 660 at density 3.
        int height = (int) (220 * activity.getResources().getDisplayMetrics().density);
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        adapter = new BookDetailPagerAdapter(activity, ShelfSelection.getInstance().getSelectedBooks());
        pager.setAdapter(adapter);
    }

    public View getView() {
        return pager;
    }

    public void setListener(BookDetailPagerAdapter.Listener listener) {
        adapter.setListener(listener);
    }
}
