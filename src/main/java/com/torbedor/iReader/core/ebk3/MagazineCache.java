/*
 * Counts the issue files of a magazine on the device. It finds the folder that issue 1's path lies
 * in and counts the .chp files there, reading the disk on every call and keeping no state.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The issues of a magazine kept on the device: each is a chapter file of the magazine's resource
 * ({@link PATH#getChapPathName}).
 */
public class MagazineCache {

    private static final MagazineCache INSTANCE = new MagazineCache();

    public static MagazineCache getInstance() {
        return INSTANCE;
    }

    /** How many issues of resource {@code resourceId} are on the device. */
    public int getChapterCount(int resourceId) {
        // Only issue 1's path is used to find the folder, and that file need not exist, since
        // getParentFile works on the path text alone.
        File dir = new File(PATH.getChapPathName(resourceId, 1)).getParentFile();
        if (dir == null || !dir.isDirectory()) {
            return 0;
        }
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".chp");
            }
        });
        // File.list gives null on an I/O error, which counts as no issues.
        return names == null ? 0 : names.length;
    }
}
