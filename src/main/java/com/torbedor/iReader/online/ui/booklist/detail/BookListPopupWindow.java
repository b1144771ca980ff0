/*
 * Wraps a ready content view in a focusable PopupWindow and exposes its two TextViews, so callers
 * can set their text and one shared click listener. The listener receives the tapped view, so it
 * tells the two choices apart by comparing that view with getFirstView or getSecondView.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;

/** A pop-up with two choices (layout booklist_detail_pop_switch: pop_first_tv over pop_second_tv). */
public class BookListPopupWindow extends PopupWindow {

    public interface OnPopupClickListener {
        void onClick(View v);
    }

    private final TextView firstView;
    private final TextView secondView;

    public BookListPopupWindow(View content, int width, int height) {
        super(content, width, height, true);
        // Sets a fully transparent background, because a PopupWindow without a background does not
        // dismiss on outside touches on older Android versions.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // The content must contain both ids; otherwise the fields are null and the setters throw.
        firstView = (TextView) content.findViewById(R.id.pop_first_tv);
        secondView = (TextView) content.findViewById(R.id.pop_second_tv);
    }

    public void setFirstText(String text) {
        firstView.setText(text);
    }

    public void setSecondText(String text) {
        secondView.setText(text);
    }

    public View getFirstView() {
        return firstView;
    }

    public View getSecondView() {
        return secondView;
    }

    public void setOnPopupClickListener(final OnPopupClickListener listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        };
        firstView.setOnClickListener(click);
        secondView.setOnClickListener(click);
    }
}
