/*
 * Hosts one preference fragment in the content area; the click, cancel and data-loaded hooks the
 * base class requires do nothing here. The fragment starts with an empty screen and, on every
 * resume, adds or removes the sign-out row according to the account state, so the list is up to
 * date after the user signs in or out on another screen.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * The general settings screen, opened from the mine tab's settings row and from the reader
 * (request code 36866). Its rows are a {@link SettingFragment}; a signed-in user signs out here.
 */
public class ActivityMySetting extends AbsActivitySetting {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the fragment manager restores the fragment on its own;
        // adding another one would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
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

    /** The rows of the settings screen: "sign out" while a user is signed in. */
    public static class SettingFragment extends AbsFragmentSetting<FragmentPresenter> {

        static final String KEY_LOGOUT = "logout";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Checked on every resume rather than once, so coming back after a sign-in or sign-out
            // changes the rows.
            if (Account.getInstance().isLoggedIn()) {
                getOrCreatePreference(KEY_LOGOUT, getString(R.string.setting_logout));
            } else {
                removePreference2(KEY_LOGOUT);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            // Sign-out closes this screen as well; returning true marks the click as handled, and
            // clicks on other rows go to the base class.
            if (KEY_LOGOUT.equals(preference.getKey())) {
                MineRely.appLogout();
                getActivity().finish();
                return true;
            }
            return super.onPreferenceTreeClick(screen, preference);
        }
    }
}
