package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * Entry to the cloud bookshelf (the books kept with the user's account): it opens over the
 * calling screen; a logged-out user is sent to the login screen first.
 */
public final class CloudEntrance {

    private CloudEntrance() {
    }

    public static void openCloudShelf(Activity activity) {
        if (!(activity instanceof ActivityBase)) {
            return;
        }
        if (!Account.getInstance().isLoggedIn()) {
            PluginRely.login(activity);
            return;
        }
        ((ActivityBase) activity).getCoverFragmentManager().startFragment(new CloudFragment());
    }
}
