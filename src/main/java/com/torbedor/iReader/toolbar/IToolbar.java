package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;

/** A screen with a {@link ZYToolbar}: it fills the bar and handles its taps. */
public interface IToolbar {

    /** Adds the screen's menu items and views to the bar. */
    void assembleToolbar();

    /** A menu item of the bar was tapped; true when handled. */
    boolean onToolMenuItemClick(MenuItem item);

    /** The bar's navigation (back) icon was tapped. */
    void onNavigationClick(View navigationIcon);
}
