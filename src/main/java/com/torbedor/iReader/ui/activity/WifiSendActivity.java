package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.UiUtil;

/**
 * Wi-Fi transfer: books sent from a computer on the same network are added to the shelf. The
 * transfer list and its server are not in the build yet, so it shows its title and that the
 * transfer is not available.
 */
public class WifiSendActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiUtil.noticePage(this, "WLAN传书", "暂时无法使用WLAN传书"));
    }
}
