/*
 * ThemeManager.setThemeMode calls onSwitchStart first, then either onSwitchSuccess or
 * onSwitchFail.
 */
package com.torbedor.iReader.theme.listener;

/**
 * Told how a skin switch of {@link com.torbedor.iReader.theme.loader.ThemeManager#setThemeMode}
 * goes; called on the thread that asked for the switch.
 */
public interface ThemeSwitchListener {

    void onSwitchStart();

    void onSwitchSuccess();

    void onSwitchFail();
}
