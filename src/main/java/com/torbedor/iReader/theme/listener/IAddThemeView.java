package com.torbedor.iReader.theme.listener;

import android.view.View;

/** A screen that keeps a list of views to repaint when the theme changes. */
public interface IAddThemeView {

    /** Registers a view that repaints itself on theme changes. */
    void addThemeView(OnThemeChangedListener themeView);

    /** Registers a plain view to be themed from skin package {@code pkgName}, as {@code themeType}. */
    void addThemeView(View themeView, String pkgName, int themeType);
}
