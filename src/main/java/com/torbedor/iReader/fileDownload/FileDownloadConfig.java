package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

/** Where downloaded files are kept. */
public final class FileDownloadConfig {

    private FileDownloadConfig() {
    }

    /** The file that holds the icon (cover) at {@code url}: the cache folder, named by the address's hash. */
    public static String getDownloadFullIconPathHashCode(String url) {
        return PATH.getCacheDir() + "icon_" + Integer.toHexString(String.valueOf(url).hashCode()) + ".img";
    }
}
