/*
 * Starts a LoginFragment through the cover fragment manager and hands it the intent's extras,
 * which are null when the intent carries none.
 */
package com.torbedor.iReader.account.Login.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoginFragment;

/**
 * The login screen: hosts {@link LoginFragment} with this screen's extras. The extra
 * "LauncherBy" (a {@link com.torbedor.iReader.account.LauncherByType}) says who opened it; a
 * login returns RESULT_OK with the same extras, leaving returns RESULT_CANCELED.
 */
public class LoginActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so leaving the screen without a login reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        getCoverFragmentManager().startFragment(LoginFragment.newInstance(getIntent().getExtras()));
    }
}
