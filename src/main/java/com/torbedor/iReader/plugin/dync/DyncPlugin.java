package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;

/**
 * Opens pages by URL: a plugin screen (see {@link #startFragment}) through its plugin, any other
 * URL in the system's viewer for it (ACTION_VIEW).
 */
public class DyncPlugin {

    /**
     * Opens {@code url} with {@code extras} added to the intent. A {@code requestCode} of 0 or more
     * starts it for a result (when {@code context} is an Activity); {@code finishCaller} finishes
     * the calling activity afterwards. Returns false when nothing can open the URL.
     */
    public static boolean openUrl(Context context, String url, Bundle extras, int requestCode, boolean finishCaller) {
        // A null context or an empty URL returns false before any intent is built.
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        // Plugin screens need an Activity to start from; requestCode and finishCaller are not
        // passed on, so a plugin screen is never started for a result and the caller stays open.
        // From a non-Activity context a plugin URL falls through to ACTION_VIEW.
        if (context instanceof Activity && isPluginUrl(url)) {
            return startFragment((Activity) context, url, extras);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // A negative requestCode, such as the -1 the three-argument overload passes, means
                // a plain start.
                if (requestCode >= 0) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                // finish runs only after the start has returned; a missing handler throws before
                // it, so the caller stays open whenever false is returned.
                if (finishCaller) {
                    activity.finish();
                }
            } else {
                // Starting an activity from a context that is not an Activity requires a new task;
                // requestCode and finishCaller do not apply on this path.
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
        // getPluginPath("") yields the folder prefix ending in "/plugins/" that isPluginUrl and
        // startFragment compare against.
        return com.torbedor.iReader.app.APP.getAppContext().getFilesDir().getAbsolutePath() + "/plugins/" + pluginId;
    }


    /**
     * Opens the screen {@code fragmentPath} of a plugin with {@code args}: the plugin folder + "/"
     * + screen name (see {@link #getPluginPath}), or "plugin://&lt;pluginId&gt;/&lt;screen&gt;";
     * parameters after "?" are added to the arguments. A plugin that is not installed is offered
     * for install and opened once installed. Returns true when the screen was started now.
     */
    public static boolean startFragment(final Activity activity, String fragmentPath, Bundle args) {
        if (activity == null || !isPluginUrl(fragmentPath)) {
            return false;
        }
        Uri uri = Uri.parse(fragmentPath.startsWith("plugin://") ? fragmentPath
                : "plugin://" + fragmentPath.substring(getPluginPath("").length()));
        final String pluginId = uri.getHost();
        // The leading slash is stripped so that the screen name is relative; a URI with no path
        // gives an empty screen.
        final String screen = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        final Bundle pageArgs = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            pageArgs.putString(name, uri.getQueryParameter(name));
        }
        // Caller arguments go in after the query parameters, so a key present in both keeps the
        // caller's value.
        if (args != null) {
            pageArgs.putAll(args);
        }
        if (!PluginManager.isInstall(pluginId)) {
            // The runnable holds the activity and the arguments until PluginManager runs it after
            // installing; false is returned now because nothing has been started yet.
            PluginManager.offerInstall(pluginId, new Runnable() {
                @Override
                public void run() {
                    PluginManager.startPage(activity, pluginId, screen, pageArgs);
                }
            });
            return false;
        }
        return PluginManager.startPage(activity, pluginId, screen, pageArgs);
    }

    /** Whether {@code url} names a plugin screen: "plugin://..." or a path in the plugin folders. */
    public static boolean isPluginUrl(String url) {
        return url != null && (url.startsWith("plugin://") || url.startsWith(getPluginPath("")));
    }

    /**
     * Opens {@code url} from {@code activity}, with {@code extras} added to the intent: a web
     * page (http, https) in the app's own web screen, anything else as {@link #openUrl} does.
     */
    public static boolean open(Activity activity, String url, Bundle extras) {
        if (activity != null && url != null && url.matches("(?i)^https?://.*")) {
            Intent intent = new Intent(activity, com.torbedor.iReader.online.ui.ActivityOnline.class).putExtra("url", url);
            activity.startActivity(extras == null ? intent : intent.putExtras(extras));
            return true;
        }
        return openUrl(activity, url, extras);
    }

    /** Same as {@link #startFragment(Activity, String, Bundle)}. */
    public static boolean startPluginPage(Activity activity, String fragmentPath, Bundle args) {
        return startFragment(activity, fragmentPath, args);
    }

    /** The address of plugin {@code pluginId}: "plugin://" + id, to which a screen name is added. */
    public static String getPluginUri(String pluginId) {
        return "plugin://" + pluginId;
    }

    /**
     * As {@link #startFragment(Activity, String, Bundle)}; the plugin screen is not started for a
     * result, so {@code requestCode} and the flags are kept for the callers' form.
     */
    public static boolean startFragment(Activity activity, String fragmentPath, Bundle args, int requestCode, boolean animate) {
        return startFragment(activity, fragmentPath, args);
    }

    /**
     * As {@link #startFragment(Activity, String, Bundle, int, boolean)}; an address that is no
     * plugin screen is opened as {@link #open} does (a web page in the app's web screen, with
     * {@code args} as its extras).
     */
    public static boolean startFragment(boolean inApp, Activity activity, String fragmentPath, Bundle args, int requestCode,
                                        boolean animate) {
        // A non-plugin address goes to open, so a web page opens in the app's own screen; inApp,
        // requestCode and animate are not used on either path.
        if (!isPluginUrl(fragmentPath)) {
            return open(activity, fragmentPath, args);
        }
        return startFragment(activity, fragmentPath, args);
    }

    /** As {@link #openUrl(Context, String, Bundle, int, boolean)}, the caller kept open. */
    public static boolean openUrl(boolean inApp, Context context, String url, Bundle extras, int requestCode, boolean animate) {
        // inApp and animate are not used.
        return openUrl(context, url, extras, requestCode, false);
    }

    /** As {@link #openUrl(Context, String, Bundle, int, boolean)}, the caller kept open. */
    public static boolean openPage(Activity activity, String url, Bundle extras, int requestCode, boolean animate) {
        return openUrl(activity, url, extras, requestCode, false);
    }
}
