/*
 * Listens for system package install and removal broadcasts and forwards them to the app's own
 * tracking. register builds a filter for both actions on the "package" data scheme and also
 * registers DownloadReceiver; unregister undoes both. An added package is recorded in
 * InstalledPackageTracker, announced through an app-specific broadcast carrying its name, and
 * passed to ApkInstallMonitor. A removal goes only to ApkInstallMonitor. Exceptions are caught and
 * printed instead of propagated.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.InstalledPackageTracker;
import com.torbedor.iReader.tools.LOG;

public class ApkReceiver extends BroadcastReceiver {
    /**
     * A single static instance, so unregister removes the same object that register added.
     */
    private static ApkReceiver receiver = new ApkReceiver();
    private static IntentFilter packageFilter;

    public static void register(Context context) {
        try {
            packageFilter = new IntentFilter();
            // Package broadcasts carry a package: URI, so the filter needs this data scheme to
            // match them.
            packageFilter.addDataScheme("package");
            packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
            packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            context.registerReceiver(receiver, packageFilter);
            DownloadReceiver.getInstance().register(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (null != intent && null != intent.getAction()) {
                if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                    // strip the "package:" prefix of the data string
                    String packageAdded = intent.getDataString().substring(8);
                    InstalledPackageTracker.markInstalled(packageAdded);
                    LOG.I("LOG", "ApkReceiver packageName:" + packageAdded);
                    // Re-announces the install under an app-specific action, with the name in the
                    // packageName extra.
                    Intent it = new Intent();
                    it.setAction("com.torbedor.iReader.download.Install");
                    it.putExtra("packageName", packageAdded);
                    context.sendBroadcast(it);

                    ApkInstallMonitor.onPackageAdded(packageAdded);
                } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                    ApkInstallMonitor.onPackageRemoved(intent.getDataString().substring(8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregister(Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try, so a failure to unregister the package receiver still lets
        // DownloadReceiver be unregistered; errors here are ignored silently.
        try {
            DownloadReceiver.getInstance().unregister(context);
        } catch (Exception e) {
        }
    }
}
