/*
 * Runs the self-update flow through static state. handleUpdate stores the server's offer text in
 * temporary preferences. showUpdate and the channel path parse that text again on each use and
 * keep at most one SoftUpdateDialog showing. startDownload fetches the APK into a .part file,
 * renames it on success and opens the installer through a FileProvider URI. Two static fields tie
 * the steps together: the dialog, cleared by onDialogDismiss, and the running download, cleared by
 * its own callback, which blocks a second download.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelClient;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ServerConfigHandler;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The app's self-update flow. The server's message channel sends an update offer (task types 1
 * and 27, {@link #handleUpdate}), kept in SPHelperTemp "soft_update_offer" as JSON:
 * <pre>{"version":"7.3.0","url":"http://.../app.apk","description":["row", ...],"force":1}</pre>
 * ("force" 1: the app may not be used without updating). The offer is shown in a
 * {@link SoftUpdateDialog}; its Update button calls {@link #startDownload}, which downloads the
 * APK into PATH.getCacheDir()/apk and then opens the system installer on it.
 */
public final class SoftUpdateHelper {

    /**
     * Package-private, so other classes of this package can use the same preference key.
     */
    static final String KEY_OFFER = "soft_update_offer";

    /** The update dialog on screen (or waiting in the dialog queue), else null. */
    private static SoftUpdateDialog dialog;
    /** The APK download running, else null. */
    private static HttpChannel download;

    private SoftUpdateHelper() {
    }

    /** Start-up hook of the update flow; the offer kept from earlier runs needs no preparing. */
    public static void init() {
    }

    /**
     * Asks for a fresh update offer: pulls the server's message channel now; its update task is
     * shown as the channel's offers are ({@link #handleUpdate}).
     */
    public static void checkUpdate() {
        // commit() sends the request and nothing comes back here; the offer arrives later through
        // handleUpdate.
        MsgChannelClient.getInstance().request(APP.getAppContext(), new ServerConfigHandler(), "N").commit();
    }

    /** Shows the kept update offer on {@code activity}, if there is one and none is shown. */
    public static void showUpdate(Activity activity) {
        JSONObject offer = offer();
        // Does nothing if the offer is missing or is not valid JSON, or if a dialog is still
        // showing. A dialog object that exists but no longer shows is replaced.
        if (activity == null || offer == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        // The host is the top cover fragment of an ActivityBase, or null for any other activity.
        dialog = new SoftUpdateDialog(hostOf(activity));
        dialog.show(activity, description(offer), offer.optString("version"));
    }

    /**
     * Keeps an update offer of the server's message channel; an empty offer is ignored.
     * {@code fromChannel} is true for offers pushed by the channel: those are also put into the
     * dialog queue on the current screen (the shelf decides when they show).
     */
    public static void handleUpdate(String data, boolean fromChannel) {
        if (data == null || data.length() == 0) {
            return;
        }
        // Stored before the push check, so an offer that was only fetched still becomes the one
        // that showUpdate and startDownload use. A newer offer overwrites the older one.
        SPHelperTemp.getInstance().setString(KEY_OFFER, data);
        if (!fromChannel) {
            return;
        }
        // Posted to the main looper because the dialog is a UI object. The stored offer is parsed
        // again there, so text that is not valid JSON shows nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject offer = offer();
                Activity activity = APP.getCurrActivity();
                // Checked again on the main thread, since the activity may be gone or a dialog may
                // have appeared after the post.
                if (offer == null || activity == null || (dialog != null && dialog.isShowing())) {
                    return;
                }
                dialog = new SoftUpdateDialog(hostOf(activity));
                dialog.showAndFinish(activity, description(offer), offer.optString("version"));
            }
        });
    }

    /** Whether the kept offer is a forced update. */
    public static boolean isForceUpdate() {
        JSONObject offer = offer();
        // A missing force field reads as 0, so only a value of 1 counts as forced.
        return offer != null && offer.optInt("force", 0) == 1;
    }

    /**
     * Update button: -1 when there is nothing to download (no offer, no http(s) URL, or the
     * download already runs); 4 when the APK was downloaded before, the installer is opened at
     * once; 0 when the download started (the installer opens when it ends; a failure is reported
     * to the dialog).
     */
    public static int startDownload(Context context) {
        JSONObject offer = offer();
        // With no offer the URL is empty and fails the scheme check below, so the later
        // offer.optString calls run only when an offer exists.
        String url = offer == null ? "" : offer.optString("url", "");
        // A running download blocks a second one: download is set before the request starts and
        // cleared only in its success or failure callback.
        if (download != null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return -1;
        }
        final Context appContext = context.getApplicationContext();
        // The file name comes from the version with every character other than a letter, digit,
        // dot, underscore or dash turned into "_". For example, version "7.3 beta" gives
        // "update_7.3_beta.apk".
        final File apk = new File(new File(PATH.getCacheDir(), "apk"),
                "update_" + offer.optString("version").replaceAll("[^A-Za-z0-9._-]", "_") + ".apk");
        // An APK already complete for this version is installed again without a download. An
        // interrupted download leaves only the .part file, so it never counts as complete.
        if (apk.isFile()) {
            install(appContext, apk);
            return 4;
        }
        // Downloading to a .part file and renaming it at the end keeps a half-written file from
        // being taken as the APK.
        final File part = new File(apk.getPath() + ".part");
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Any other message type changes nothing.
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    download = null;
                    // If the rename fails, the installer is not opened and the .part file stays.
                    // download was already cleared, so the button can start a new download.
                    if (part.renameTo(apk)) {
                        install(appContext, apk);
                    }
                } else if (msgType == HttpEvent.EVENT_FAIL) {
                    download = null;
                    // The partial file is removed so the next try starts fresh.
                    part.delete();
                    // The failure is reported to the dialog if one is showing, else as a toast.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onDownloadFailed();
                    } else {
                        APP.showToast("文件下载失败");
                    }
                }
            }
        });
        // Set before the request starts, so a second tap meanwhile returns -1.
        download = channel;
        channel.getUrlFile(url, part.getPath());
        return 0;
    }

    /** The update dialog was closed. */
    public static void onDialogDismiss() {
        // Clearing the field lets showUpdate and the channel path create a new dialog.
        dialog = null;
    }

    private static JSONObject offer() {
        // Parsed on each call, so it always reflects the latest stored offer. No offer, or text
        // that is not a JSON object, gives null.
        String data = SPHelperTemp.getInstance().getString(KEY_OFFER, null);
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The offer's description rows as the JSON array text the dialog reads. */
    private static String description(JSONObject offer) {
        JSONArray rows = offer.optJSONArray("description");
        // A missing or non-array description gives "[]", so the dialog always gets an array text.
        return rows == null ? "[]" : rows.toString();
    }

    private static BaseFragment hostOf(Activity activity) {
        // Other activity types, and an ActivityBase without a cover fragment manager, give no
        // host.
        if (activity instanceof ActivityBase && ((ActivityBase) activity).getCoverFragmentManager() != null) {
            return ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
        }
        return null;
    }

    /** Opens the system installer on {@code apk}. */
    private static void install(Context context, File apk) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
        // provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context is the application context, not an activity. The
        // read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
