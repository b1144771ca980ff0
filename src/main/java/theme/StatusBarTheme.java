/*
 * Static queries for the status bar. Its colour is read from the current theme through
 * ThemeManager, and dark-text support depends on the platform version alone.
 */
package theme;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.dj.zhdu.R;

/** The status bar's look in the current theme. */
public final class StatusBarTheme {

    private StatusBarTheme() {
    }

    /** The colour behind the status bar: the theme's background colour. */
    public static int getStatusBarColor() {
        // Read on every call, so a theme switch shows up the next time it is asked.
        return ThemeManager.getInstance().getColor(R.color.color_common_theme_background);
    }

    /** Whether the status bar can draw dark text (Android 6 and later). */
    public static boolean isSupportFontStatusColor() {
        // True from API level 23 (M) onward.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }
}
