/*
 * Only a host: on creation it asks its cover fragment manager to show a new
 * NetworkDiagnoseFragment, which does all the checking and display.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

/**
 * The network diagnosis screen: hosts {@link NetworkDiagnoseFragment}, which checks the way to
 * the app's server and shows the results.
 */
public class NetworkDiagnoseActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCoverFragmentManager().startFragment(NetworkDiagnoseFragment.newInstance());
    }
}
