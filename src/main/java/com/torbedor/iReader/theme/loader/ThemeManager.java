/*
 * Resolves colours, drawables, booleans and dimensions for the UI through the app context, and
 * only colours can come from a skin. setThemeMode reads a skin file into a map from name to
 * colour, swaps it in and stores the file's path in SPHelper. After a restart, skinColors()
 * rebuilds the map lazily from that stored path. getColor looks a resource up in the map by its
 * entry name and falls back to the app resource. The map field is written and lazily filled under
 * the instance lock, so readers and a switch on other threads always see a whole map.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.ThemeSwitchListener;

/**
 * Looks up theme resources. The default skin takes them straight from the app's own resources; a
 * downloaded skin (see {@link #setThemeMode}) is a file of "colour resource name=#AARRGGBB" lines
 * whose colours replace those of the same name, the rest stay the app's own.
 */
public class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public int getColor(int colorId) {
        java.util.Map<String, Integer> skin = skinColors();
        // An empty map (the default skin, or no skin saved) skips the entry-name lookup. Example:
        // a skin line color_dark_text_primary=#FF202020 makes
        // getColor(R.color.color_dark_text_primary) return 0xFF202020.
        Integer skinColor = skin.isEmpty() ? null : skin.get(resourceName(colorId));
        return skinColor != null ? skinColor : ContextCompat.getColor(context(), colorId);
    }

    public Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(context(), drawableId);
    }

    public boolean getBoolean(int boolId) {
        return context().getResources().getBoolean(boolId);
    }

    private static Context context() {
        return APP.getAppContext();
    }


    public int getDimensionPixelSize(int dimenId) {
        return context().getResources().getDimensionPixelSize(dimenId);
    }

    /** Skin modes of {@link #setThemeMode}: the built-in skin, a downloaded skin file. */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SKIN_FILE = 4;
    private static final String KEY_SKIN_PATH = "theme_skin_file";

    /** Colours of the skin in use by resource name; null until first read. */
    private java.util.Map<String, Integer> skinColors;

    /**
     * Switches to the built-in skin ({@link #MODE_DEFAULT}, no path) or to the skin file at
     * {@code path} ({@link #MODE_SKIN_FILE}), keeps the choice and tells {@code listener}. A skin
     * file that cannot be read or holds no colour fails, and the skin in use stays.
     */
    public void setThemeMode(int mode, String path, ThemeSwitchListener listener) {
        listener.onSwitchStart();
        // An unknown mode yields null and fails below; the default skin is an empty map, which
        // getColor treats as "use the app resources".
        java.util.Map<String, Integer> colors = mode == MODE_DEFAULT ? new java.util.HashMap<String, Integer>()
                : mode == MODE_SKIN_FILE ? readSkin(path) : null;
        if (colors == null || (mode == MODE_SKIN_FILE && colors.isEmpty())) {
            listener.onSwitchFail();
            return;
        }
        // The file was read above, outside the lock, so getColor on other threads does not wait on
        // disk reads; only the swap is locked.
        synchronized (this) {
            skinColors = colors;
        }
        // The path is stored only after success, so the next launch's lazy load reads the same
        // skin; an empty path stands for the default skin.
        SPHelper.getInstance().setString(KEY_SKIN_PATH, mode == MODE_DEFAULT ? "" : path);
        listener.onSwitchSuccess();
    }

    private synchronized java.util.Map<String, Integer> skinColors() {
        // On the first call after start, the stored skin is reloaded. An unreadable file becomes
        // an empty map, which is cached, so it is not retried until setThemeMode runs.
        if (skinColors == null) {
            String path = SPHelper.getInstance().getString(KEY_SKIN_PATH, "");
            java.util.Map<String, Integer> colors = path.isEmpty() ? null : readSkin(path);
            skinColors = colors != null ? colors : new java.util.HashMap<String, Integer>();
        }
        return skinColors;
    }

    /** The colours of the skin file at {@code path}; null if it cannot be read. */
    private static java.util.Map<String, Integer> readSkin(String path) {
        java.util.Properties properties = new java.util.Properties();
        try (java.io.Reader in = new java.io.InputStreamReader(new java.io.FileInputStream(path), "UTF-8")) {
            properties.load(in);
            java.util.Map<String, Integer> colors = new java.util.HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                // A value that Color.parseColor rejects throws, and the whole file then counts as
                // unreadable.
                colors.put(name, android.graphics.Color.parseColor(properties.getProperty(name).trim()));
            }
            return colors;
        } catch (Exception e) {
            return null;
        }
    }

    private static String resourceName(int resId) {
        try {
            return context().getResources().getResourceEntryName(resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }
}
