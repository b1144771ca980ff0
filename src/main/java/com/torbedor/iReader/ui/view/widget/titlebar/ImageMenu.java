/*
 * Makes one ImageView lazily, returns that same view on later calls, and passes taps to the
 * listener.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;

/** An icon item of a {@link TitleBar}. */
public class ImageMenu extends Menu {

    private final int iconRes;
    private final OnMenuClickListener listener;
    private ImageView view;

    public ImageMenu(int iconRes, OnMenuClickListener listener) {
        this.iconRes = iconRes;
        this.listener = listener;
    }

    @Override
    public View getMenuView() {
        // The view is cached, so one ImageMenu can sit in only one bar: a view can have just one
        // parent.
        if (view == null) {
            view = new ImageView(APP.getAppContext());
            view.setImageResource(iconRes);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the icon can still be tapped but does nothing.
                    if (listener != null) {
                        listener.onMenuClick(v);
                    }
                }
            });
        }
        return view;
    }
}
