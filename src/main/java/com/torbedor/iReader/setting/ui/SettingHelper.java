package com.torbedor.iReader.setting.ui;

/**
 * Helper a settings screen creates with itself (AbsFragmentSetting.onCreate); it holds no state
 * of its own yet: settings screens read and write their values through the preferences.
 */
public class SettingHelper {
}
