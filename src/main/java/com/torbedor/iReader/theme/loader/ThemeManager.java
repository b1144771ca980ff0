package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.torbedor.iReader.app.APP;

/**
 * Looks up theme resources. Only the default theme exists, so values come straight from the app's
 * own resources.
 */
public class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public int getColor(int colorId) {
        return ContextCompat.getColor(context(), colorId);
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
}
