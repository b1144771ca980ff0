package com.torbedor.iReader.account.Login.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.UiUtil;

/**
 * The login screen. The extra "LauncherBy" (a {@link com.torbedor.iReader.account.LauncherByType})
 * says who opened it. The login forms are not in the build yet, so it shows its title and that
 * login cannot be done here; leaving it returns RESULT_CANCELED.
 */
public class LoginActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiUtil.noticePage(this, "登录", "暂时无法登录"));
        setResult(RESULT_CANCELED);
    }
}
