/*
 * Builds its rows in code, each one non-persistent, so the preference framework writes nothing to
 * shared preferences; each change goes straight to the read config through its change methods. The
 * result is set to OK in onCreate, before anything changes, so leaving the screen with back also
 * returns OK. The filter is refreshed on resume and when the eye switch changes, so this screen
 * itself shows the current setting.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * The reading settings, opened from the reader's menu (request code 17) and by
 * {@link ReaderSettingLauncher}; the extra "setting_type" names the page ("default": the layout
 * settings). Each switch is stored at once in the read config; the screen closes with RESULT_OK,
 * on which the reader lays the book out again.
 */
public class ActivityReaderSetting extends AbsActivitySetting {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_OK);
        // After recreation the fragment manager restores the fragment on its own; adding it again
        // would give two copies.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new ReaderSettingFragment()).commit();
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

    /** The switches: landscape, two pages in landscape, vertical text, eye protection; and the rest reminder's interval. */
    public static class ReaderSettingFragment extends AbsFragmentSetting<FragmentPresenter> {

        static final String KEY_LANDSCAPE = "landscape";
        static final String KEY_TWO_PAGE = "two_page";
        static final String KEY_VERTICAL = "vertical";
        static final String KEY_PROTECT_EYES = "protect_eyes";
        static final String KEY_REST_MIND = "rest_mind";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            ConfigMgr.ReadConfig config = ConfigMgr.getInstance().getReadConfig();
            // Landscape shows as checked for any direction other than 0, and the switch writes
            // back only 1 or 0, so a stored 2 shows checked and becomes 1 after the switch is
            // turned off and on again.
            addSwitch(KEY_LANDSCAPE, R.string.setting_reader_landscape, config.mScreenDirection != 0);
            addSwitch(KEY_TWO_PAGE, R.string.setting_reader_two_page, config.mEnableTwoPage);
            addSwitch(KEY_VERTICAL, R.string.setting_reader_vertical, config.mIsVLayout);
            addSwitch(KEY_PROTECT_EYES, R.string.setting_protect_eyes_switch, config.mProtectEyes);
            addRestMind(ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        }

        /** The rest reminder's interval, stored in minutes in the read config (0: no reminder). */
        private void addRestMind(long minutes) {
            ListPreference list = new ListPreference(getActivity());
            list.setKey(KEY_REST_MIND);
            list.setPersistent(false);
            list.setTitle(R.string.setting_reader_rest_mind);
            list.setDialogTitle(R.string.setting_reader_rest_mind);
            list.setEntries(R.array.setting_reader_rest_mind_items);
            list.setEntryValues(R.array.setting_reader_rest_mind_minutes);
            // The value must equal one of the entry values to show as selected; String.valueOf
            // turns 30 minutes into "30".
            list.setValue(String.valueOf(minutes));
            // ListPreference puts the selected entry's label in place of %s, so the summary
            // follows the choice.
            list.setSummary("%s");
            list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Entry values are parsed as longs, so the minutes array must hold only
                    // digits; returning true lets the list store the new value and refresh its
                    // summary.
                    ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(Long.parseLong((String) newValue));
                    return true;
                }
            });
            getPreferenceScreen().addPreference(list);
        }

        private void addSwitch(final String key, int title, boolean checked) {
            CheckBoxPreference box = new CheckBoxPreference(getActivity());
            box.setKey(key);
            // The framework does not persist the row, so the read config is the only store, and
            // the initial checked state passed in must come from it.
            box.setPersistent(false);
            box.setTitle(title);
            box.setChecked(checked);
            box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the new checked state as a Boolean; any other value counts as
                    // off.
                    onSwitch(key, Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
            getPreferenceScreen().addPreference(box);
        }

        /**
         * Keys that are not listed change nothing.
         */
        private void onSwitch(String key, boolean on) {
            ConfigMgr.ReadConfig config = ConfigMgr.getInstance().getReadConfig();
            if (KEY_LANDSCAPE.equals(key)) {
                config.changeScreenDirctionTo(on ? 1 : 0);
            } else if (KEY_TWO_PAGE.equals(key)) {
                config.enableTwoPage(on);
            } else if (KEY_VERTICAL.equals(key)) {
                config.changeHVLayout(on);
            } else if (KEY_PROTECT_EYES.equals(key)) {
                // Goes through the eye-protection screen's helper, so the flag is stored in the
                // preferences and the filter on this activity updates at once.
                ActivitySettingProtectEyes.setProtectEyes(getActivity(), on);
            }
        }
    }
}
