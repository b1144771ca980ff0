package com.torbedor.iReader.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * Theme-dependent backgrounds shared by several screens.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /** A new background drawable for title bars in the current theme. */
    public static Drawable getTitleBarBackground() {
        return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.white));
    }

    /** Gives {@code view} (a title bar) the title bar background; null is ignored. */
    public static void setViewBackground(View view) {
        if (view != null) {
            view.setBackgroundDrawable(getTitleBarBackground());
        }
    }

    /** A new background drawable for page content in the current theme. */
    public static Drawable getContentBackground() {
        return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.white));
    }
}
