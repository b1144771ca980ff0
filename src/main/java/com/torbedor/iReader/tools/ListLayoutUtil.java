/*
 * Works out a list's height before layout by taking each of its first rows from the adapter and
 * measuring it at a fixed width. It then adds the dividers between those rows and the list's top
 * and bottom padding.
 */
package com.torbedor.iReader.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Measures how tall a list would be when it shows its first rows at a given width, for popups that
 * must size themselves before the list is laid out.
 */
public final class ListLayoutUtil {

    private ListLayoutUtil() {
    }

    /**
     * The height of the first {@code maxCount} rows of {@code adapter} measured at {@code width}
     * pixels, plus the dividers between them and the list's vertical padding. An empty or missing
     * adapter gives the padding only.
     */
    public static int measureListHeight(ListView listView, ListAdapter adapter, int maxCount, int width) {
        // The padding is counted even when nothing else is, so an empty list still reports its
        // padding.
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        if (adapter == null) {
            return height;
        }
        // A maxCount of 0 or less measures no rows.
        int count = Math.min(adapter.getCount(), maxCount);
        // A negative width is clamped to 0 before the exact spec is made.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
        // UNSPECIFIED height lets each row report its natural height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter build a fresh row, so no view is reused.
            View item = adapter.getView(i, null, listView);
            if (item == null) {
                continue;
            }
            // Rows made without a parent can lack layout params, so they get the MATCH_PARENT by
            // WRAP_CONTENT params a list would give them.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            // Dividers fall only between rows. Three 40 px rows with a 1 px divider and 8 px
            // padding above and below give 16 + 120 + 2 = 138.
            height += listView.getDividerHeight() * (count - 1);
        }
        return height;
    }
}
