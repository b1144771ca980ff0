/*
 * Builds, in code, a white vertical list of four text entries for the bookshelf's add menu and
 * passes every tap to one BottomClickListener. The constructor adds the entries in a fixed order.
 * The listener is read at click time, so it can be set at any point afterwards. Callers show
 * getRootView in their own dialog or pop-up.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import shelflistener.BottomClickListener;

/**
 * The content of the bookshelf's "+" menu: recommended books (tag 7), Wi-Fi transfer (8), import
 * from this device (9) and my books (10). A tap on an entry goes to the listener with the entry's
 * view, whose Integer tag tells which it is.
 */
public class BookShelfMenuHelper {

    private final LinearLayout rootView;
    /**
     * Null until setIBottomClickListener is called; taps before then are dropped.
     */
    private BottomClickListener listener;

    public BookShelfMenuHelper(Activity activity) {
        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        addEntry(activity, R.string.bookshelf_add_recommend, 7);
        addEntry(activity, R.string.bookshelf_add_wifi, 8);
        addEntry(activity, R.string.bookshelf_add_local, 9);
        addEntry(activity, R.string.bookshelf_add_my_books, 10);
    }

    /**
     * Makes one padded, vertically centred entry and appends it, so the order of calls in the
     * constructor is the top-to-bottom order on screen.
     */
    private void addEntry(Activity activity, int textId, int tag) {
        TextView entry = new TextView(activity);
        int padH = Util.dipToPixel2(activity, 20);
        int padV = Util.dipToPixel2(activity, 12);
        entry.setPadding(padH, padV, padH, padV);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        entry.setTextColor(Color.parseColor("#FF222222"));
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setText(textId);
        // Stored as an Integer by autoboxing. The listener tells the entries apart by it, so the
        // values 7 to 10 must stay distinct.
        entry.setTag(tag);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBottomClick(v);
                }
            }
        });
        rootView.addView(entry);
    }

    /** The menu's view, to be shown in a dialog or pop-up. */
    public View getRootView() {
        return rootView;
    }

    public void setIBottomClickListener(BottomClickListener listener) {
        this.listener = listener;
    }
}
