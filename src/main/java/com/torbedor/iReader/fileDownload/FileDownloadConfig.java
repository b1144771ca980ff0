/*
 * Builds download file and folder paths from PATH's cache and skin folders; every method is static
 * and keeps no state.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

/**
 * Where downloaded files and their parts are kept.
 */
public final class FileDownloadConfig {

    private FileDownloadConfig() {
    }

    /** The folder a downloaded skin named {@code skinName} is unpacked into. */
    public static String getSkinUnzipDstPath(String skinName) {
        return PATH.getSkinDir() + skinName;
    }

    /** The file that holds the icon (cover) at {@code url}: the cache folder, named by the address's hash. */
    public static String getDownloadFullIconPathHashCode(String url) {
        // toHexString writes the 32-bit hash as unsigned, so a hash of -1 gives icon_ffffffff.img;
        // addresses with equal hashes share one file.
        return PATH.getCacheDir() + "icon_" + Integer.toHexString(String.valueOf(url).hashCode()) + ".img";
    }

    /** Where the package of plugin {@code pluginId} is downloaded to. */
    public static String getDownloadFullPath(String pluginId) {
        return PATH.getCacheDir() + pluginId + ".zip";
    }
}
