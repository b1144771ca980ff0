package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opens pages by URL. Without web/plugin page modules in the app, a URL opens in the system's
 * viewer for it (ACTION_VIEW).
 */
public class DyncPlugin {

    /**
     * Opens {@code url} with {@code extras} added to the intent. A {@code requestCode} of 0 or more
     * starts it for a result (when {@code context} is an Activity); {@code finishCaller} finishes
     * the calling activity afterwards. Returns false when nothing can open the URL.
     */
    public static boolean openUrl(Context context, String url, Bundle extras, int requestCode, boolean finishCaller) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (requestCode >= 0) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                if (finishCaller) {
                    activity.finish();
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    /** Same as {@link #openUrl(Context, String, Bundle, int, boolean)}, started without a result. */
    public static boolean openUrl(Context context, String url, Bundle extras) {
        return openUrl(context, url, extras, -1, false);
    }

    /** Folder where plugin {@code pluginId} is (or would be) installed: files/plugins/{@code pluginId}. */
    public static String getPluginPath(String pluginId) {
        return com.torbedor.iReader.app.APP.getAppContext().getFilesDir().getAbsolutePath() + "/plugins/" + pluginId;
    }


    /**
     * Opens the fragment {@code fragmentPath} (plugin folder + "/" + class name, see
     * {@link #getPluginPath}) of a plugin, with {@code args}. No plugin package is installed in
     * this build, so the user is told the feature is not available and false is returned.
     */
    public static boolean startFragment(Activity activity, String fragmentPath, Bundle args) {
        if (activity != null) {
            com.torbedor.iReader.app.APP.showToast(com.vellelor.iReader.dj.zhdu.R.string.feature_not_available);
        }
        return false;
    }

    /** Opens {@code url} from {@code activity}, with {@code extras} added to the intent. */
    public static boolean open(Activity activity, String url, Bundle extras) {
        return openUrl(activity, url, extras);
    }

    /** Same as {@link #startFragment(Activity, String, Bundle)}. */
    public static boolean startPluginPage(Activity activity, String fragmentPath, Bundle args) {
        return startFragment(activity, fragmentPath, args);
    }
}
