/*
 * A single receiver for connectivity broadcasts: register and unregister add and remove the one
 * INSTANCE, and onReceive restarts failed APK downloads through ApkDownloadHelper whenever the net
 * type is not -1.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadHelper;

/**
 * Resumes the APK downloads when the network comes back (registered by ApkReceiver.register).
 */
public final class DownloadReceiver extends BroadcastReceiver {

    private static final DownloadReceiver INSTANCE = new DownloadReceiver();

    private DownloadReceiver() {
    }

    public static DownloadReceiver getInstance() {
        return INSTANCE;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Device.getNetType() != -1) {
            // ApkDownloadHandler.start skips a URL that is already running, so repeated broadcasts
            // start no second copy.
            ApkDownloadHelper.resumeDownloads();
        }
    }
}
