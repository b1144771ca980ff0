/*
 * Sets the navigation bar to black or white and, from Android O, switches the light-bar flag so
 * the bar's buttons stay visible against that colour. Nothing happens for a null activity or below
 * Lollipop, where the window has no navigation bar colour setter.
 */
package fm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Colours the system navigation bar.
 */
public final class NaviBarUtil {

    private NaviBarUtil() {
    }

    /**
     * @param followNight true: black bar in night mode, white bar with dark buttons by day;
     *                    false: white bar with dark buttons
     */
    public static void setNaviColor(Activity activity, boolean followNight) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Night applies only when the caller asks for it and the general config also has night
        // enabled.
        boolean night = followNight && ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        Window window = activity.getWindow();
        window.setNavigationBarColor(night ? Color.BLACK : Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = window.getDecorView();
            // Reading the current flags and changing only the light-bar bit keeps every other
            // system UI flag on the decor view.
            int flags = decor.getSystemUiVisibility();
            if (night) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
