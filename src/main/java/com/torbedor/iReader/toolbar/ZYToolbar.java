/*
 * Extends the support Toolbar with helpers that place caller views at its start or end. It
 * repaints itself from ThemeManager and ThemeUtil when the theme changes.
 */
package com.torbedor.iReader.toolbar;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.theme.loader.ThemeManager;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * The app's title bar: a support Toolbar that also takes a custom title view at its start and
 * extra action views at its end.
 */
public class ZYToolbar extends Toolbar implements com.torbedor.iReader.theme.listener.OnThemeChangedListener {

    public ZYToolbar(Context context) {
        super(context);
    }

    public ZYToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds {@code view} at the end of the bar, after the views already there. */
    public void addActionView(View view) {
        // The view wraps its content in both directions, with end and vertical-centre gravity, so
        // the Toolbar lays it out at its trailing edge.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        addView(view, params);
    }

    /** Adds {@code view} in the title's place, at the start of the bar. */
    public void addTitleView(View view, Toolbar.LayoutParams params) {
        // The caller's params object is changed in place: any gravity it held is replaced.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        addView(view, params);
    }


    /** Repaints the bar in the current theme: title bar background and title colour. */
    public void onThemeChanged(boolean isChangeDay) {
        // isChangeDay is not consulted, so both kinds of change repaint the same way. The title
        // colour goes through ThemeManager, so a skin file's color_dark_text_primary wins over the
        // app resource.
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        setTitleTextColor(ThemeManager.getInstance().getColor(R.color.color_dark_text_primary));
    }
}
