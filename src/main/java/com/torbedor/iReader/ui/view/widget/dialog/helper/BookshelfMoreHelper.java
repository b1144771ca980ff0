/*
 * Builds a bottom sheet with two text entries the first time show() is called, keeps it in the
 * dialog field and reuses it on every later call. Both entries share one click listener. It closes
 * the sheet and then passes the tapped view to the FolderActionListener, which reads the Integer
 * tag that entry() set on that view.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import shelflistener.FolderActionListener;

/**
 * The "more" sheet of the bookshelf edit bar, shown at the bottom of the screen: add to a book
 * list (tag 6) and share (tag 4). A tap closes it and hands the entry's view, whose Integer tag
 * tells which it is, to the edit bar's listener.
 */
public class BookshelfMoreHelper {

    private final Activity activity;
    private final FolderActionListener listener;
    /**
     * Null until the first show() call. It is built once per helper and reused, so its entries are
     * never rebuilt.
     */
    private Dialog dialog;

    public BookshelfMoreHelper(Activity activity, FolderActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Shows the sheet; it is built on the first call and reused. */
    public void show() {
        // A missing or finishing activity gets no dialog, so nothing is built or shown then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = build();
        }
        dialog.show();
    }

    private Dialog build() {
        final Dialog sheet = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the listener runs. The same listener serves both
                // entries, and only the view's tag tells them apart.
                sheet.dismiss();
                if (listener != null) {
                    listener.onBottomMenuClick(v);
                }
            }
        };
        root.addView(entry(R.string.bookshelf_more_add_booklist, 6, click));
        root.addView(entry(R.string.bookshelf_more_share, 4, click));
        // The no-title feature has to be requested before setContentView, or the Dialog throws.
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet.setContentView(root);
        sheet.setCanceledOnTouchOutside(true);
        Window window = sheet.getWindow();
        if (window != null) {
            // The transparent window background and the MATCH_PARENT width let the white root fill
            // the full width at the bottom, without the default dialog frame around it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return sheet;
    }

    private TextView entry(int textId, int tag, View.OnClickListener click) {
        TextView entry = new TextView(activity);
        int pad = Util.dipToPixel2(activity, 14);
        entry.setPadding(pad, pad, pad, pad);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        entry.setTextColor(Color.parseColor("#FF222222"));
        entry.setGravity(Gravity.CENTER);
        entry.setText(textId);
        // The tag is boxed to an Integer. It is the only thing that tells the two entries apart
        // inside the shared click listener.
        entry.setTag(tag);
        entry.setOnClickListener(click);
        return entry;
    }
}
