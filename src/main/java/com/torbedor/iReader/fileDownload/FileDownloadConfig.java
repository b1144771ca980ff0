package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Where downloaded files and their parts are kept.
 */
public final class FileDownloadConfig {

    private FileDownloadConfig() {
    }

    /** The cache file of the image at {@code url} (named by the address's hash code). */
    public static String getDownloadFullIconPathHashCode(String url) {
        return PATH.getCacheDir() + "icon" + File.separator + (url == null ? 0 : url.hashCode());
    }

    /** The folder a downloaded skin named {@code skinName} is unpacked into. */
    public static String getSkinUnzipDstPath(String skinName) {
        return PATH.getSkinDir() + skinName;
    }
}
