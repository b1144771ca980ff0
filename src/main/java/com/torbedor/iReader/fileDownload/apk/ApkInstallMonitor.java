/*
 * Static forwards of package install and removal notices to BEvent.event under fixed event names;
 * the package name is passed through as given, null included.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Records app installs and removals seen by ApkReceiver as behaviour events ("apk_installed",
 * "apk_removed" with the package name), next to ApkDownloadHandler's download events.
 */
public final class ApkInstallMonitor {

    private ApkInstallMonitor() {
    }

    public static void onPackageAdded(String packageName) {
        BEvent.event("apk_installed", packageName);
    }

    public static void onPackageRemoved(String packageName) {
        BEvent.event("apk_removed", packageName);
    }
}
