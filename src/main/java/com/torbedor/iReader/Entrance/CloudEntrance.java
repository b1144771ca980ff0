package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * Entry to the cloud bookshelf (the books kept with the user's account). Its screens are not in
 * the build yet, so the user is told the feature is not available.
 */
public final class CloudEntrance {

    private CloudEntrance() {
    }

    public static void openCloudShelf(Activity activity) {
        if (activity != null) {
            APP.showToast(R.string.feature_not_available);
        }
    }
}
