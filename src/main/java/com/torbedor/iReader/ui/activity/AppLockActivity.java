/*
 * Shows a password form and compares what is typed with the password that
 * AppLockSetPasswordActivity saved in SPHelper under KEY_PASSWORD. A wrong entry only shows a
 * toast and leaves the screen open. A right one acts on the launching intent's extras and then
 * closes the screen.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Asks for the app lock's password. With the extra "close_app_lock" the right password switches
 * the lock off; with "setting_in" it opens {@link AppLockSetPasswordActivity} for a new password.
 */
public class AppLockActivity extends ActivityBase {

    /**
     * The form's field as returned by showPasswordForm; the button's listener reads it on each
     * press.
     */
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = AppLockSetPasswordActivity.showPasswordForm(this, "请输入密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored password is read on every press rather than once in onCreate, so the
                // comparison always uses the value saved at that moment.
                String stored = SPHelper.getInstance().getString(AppLockSetPasswordActivity.KEY_PASSWORD, "");
                if (!stored.equals(password.getText().toString())) {
                    APP.showToast("密码错误");
                    return;
                }
                // close_app_lock is checked first, so if both extras are true only the lock is
                // switched off.
                if (getIntent().getBooleanExtra("close_app_lock", false)) {
                    ConfigMgr.getInstance().getGeneralConfig().enableAppLock(false);
                } else if (getIntent().getBooleanExtra("setting_in", false)) {
                    startActivity(new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class));
                }
                // Any right password reaches this line, even when neither extra is set, and in
                // that case the screen simply closes.
                finish();
            }
        });
    }
}
