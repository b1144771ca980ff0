/*
 * Builds an explicit intent for ActivityReaderSetting with the page name as an extra and starts it
 * from the given activity.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the reading settings screen ({@link ActivityReaderSetting}).
 */
public class ReaderSettingLauncher {

    private ReaderSettingLauncher() {
    }

    /**
     * @param settingType which settings page to show, passed as the "setting_type" extra
     */
    public static void start(Activity activity, String settingType) {
        Intent intent = new Intent(activity, ActivityReaderSetting.class);
        intent.putExtra("setting_type", settingType);
        // Started without a request code, so the caller gets no activity result from this launch.
        activity.startActivity(intent);
    }
}
