/*
 * Shows one checkbox bound to the read config's eye-protection flag and sends every change through
 * setProtectEyes, which the reading settings also call. That helper updates the in-memory flag,
 * then the stored preference, then the activity's filter layer. The filter is also refreshed on
 * resume, so the screen shows the current state even when the flag was changed elsewhere.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * The eye-protection setting, opened by a long press on the reader's eye-protection button: one
 * switch that turns the warm screen filter ({@link ScreenFilterService}) on or off; the screen
 * shows the filter at once.
 */
public class ActivitySettingProtectEyes extends AbsActivitySetting {

    /** Where the read config keeps the switch (ConfigMgr.ReadConfig's key). */
    private static final String KEY_PROTECT_EYES = "config_protect_eyes";

    /** Turns eye protection on or off, stores it and updates the filter of {@code activity}. */
    static void setProtectEyes(Activity activity, boolean on) {
        // The in-memory flag must be set first, because startFilter reads it to decide whether to
        // add or remove the layer.
        ConfigMgr.getInstance().getReadConfig().mProtectEyes = on;
        // Also written to the preferences under the read config's key, so the choice lasts beyond
        // the running process.
        SPHelper.getInstance().setBoolean(KEY_PROTECT_EYES, on);
        ScreenFilterService.startFilter(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new ProtectEyesFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenFilterService.startFilter(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCancel(Object tag) {
    }

    @Override
    protected void onDataLoaded() {
    }

    /** The switch row. */
    public static class ProtectEyesFragment extends AbsFragmentSetting<FragmentPresenter> {

        /**
         * The row's own key; the stored value is kept under the outer class's KEY_PROTECT_EYES.
         */
        static final String KEY_SWITCH = "protect_eyes";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            CheckBoxPreference box = new CheckBoxPreference(getActivity());
            box.setKey(KEY_SWITCH);
            // The framework does not persist the row, so the checked state is read from the read
            // config each time the screen is created.
            box.setPersistent(false);
            box.setTitle(R.string.setting_protect_eyes_switch);
            box.setSummary(R.string.setting_protect_eyes_summary);
            box.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
            box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Passes the hosting activity, so the filter appears or disappears on this
                    // screen at once.
                    setProtectEyes(getActivity(), Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
            getPreferenceScreen().addPreference(box);
        }
    }
}
