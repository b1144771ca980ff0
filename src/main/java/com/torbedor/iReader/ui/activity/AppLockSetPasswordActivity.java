/*
 * Lets the user choose a four-digit app lock password, and builds in code the small form that both
 * app lock screens share. A valid entry is saved under KEY_PASSWORD in SPHelper, where
 * AppLockActivity later reads it. Only after that is the lock enabled in the general config. A
 * failed check keeps the screen open for another try.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Sets the app lock's password (four digits) and switches the lock on; opened with the extra
 * "open_app_lock" to switch it on, or from {@link AppLockActivity} to change the password.
 */
public class AppLockSetPasswordActivity extends ActivityBase {

    /** The SPHelper key of the app lock's password. */
    static final String KEY_PASSWORD = "app_lock_password";

    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = showPasswordForm(this, "请设置4位数字密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = password.getText().toString();
                // The entry must be exactly four digits; "123" or "12a4" is refused with a toast
                // and the screen stays open.
                if (!pwd.matches("\\d{4}")) {
                    APP.showToast("请输入4位数字密码");
                    return;
                }
                // The password is saved before the lock is enabled, so this screen switches the
                // lock on only once a value is stored.
                SPHelper.getInstance().setString(KEY_PASSWORD, pwd);
                ConfigMgr.getInstance().getGeneralConfig().enableAppLock(true);
                APP.showToast("密码已设置");
                finish();
            }
        });
    }

    /** Makes a password field with {@code hint} and a "确定" button telling {@code onOk} the screen's view. */
    static EditText showPasswordForm(ActivityBase activity, String hint, View.OnClickListener onOk) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px. The value pads the form's
        // edges and the space above and below the button.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        EditText field = new EditText(activity);
        field.setHint(hint);
        // Brings up a numeric keyboard and masks the typed digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        form.addView(field);
        TextView ok = new TextView(activity);
        ok.setText("确定");
        ok.setPadding(0, pad, 0, pad);
        ok.setOnClickListener(onOk);
        form.addView(ok);
        // The form replaces the activity's whole content view. The caller keeps the returned field
        // so it can read its text inside onOk.
        activity.setContentView(form);
        return field;
    }
}
