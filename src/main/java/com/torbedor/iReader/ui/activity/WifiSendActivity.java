/*
 * Only a host: creation starts a new WifiSendlistFragment through the cover fragment manager, and
 * that fragment and its presenter do all the transfer work.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

/**
 * Wi-Fi transfer: books sent from a browser on the same network come into this device. Hosts the
 * transfer list, whose presenter runs the transfer server while the screen is open.
 */
public class WifiSendActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCoverFragmentManager().startFragment(new WifiSendlistFragment());
    }
}
