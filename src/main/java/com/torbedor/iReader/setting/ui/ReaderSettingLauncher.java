package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

/**
 * Opens the reading settings screen (setting.ui.ActivityReaderSetting). The screen is named by
 * class name, because it is not in the build yet; until it is, nothing opens.
 */
public class ReaderSettingLauncher {

    private static final String SETTING_ACTIVITY = "com.torbedor.iReader.setting.ui.ActivityReaderSetting";

    private ReaderSettingLauncher() {
    }

    /**
     * @param settingType which settings page to show, passed as the "setting_type" extra
     */
    public static void start(Activity activity, String settingType) {
        Intent intent = new Intent();
        intent.setClassName(activity, SETTING_ACTIVITY);
        intent.putExtra("setting_type", settingType);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.I("ReaderSettingLauncher", "no reading settings screen: " + e.getMessage());
        }
    }
}
