/*
 * Static helpers that take path strings for existence checks, deletes, stream copies, renames,
 * directory creation and whole-file reads and writes. Failures show up as false, -1, null or ""
 * rather than exceptions. copy is the shared core: the InputStream form of writeFile goes through
 * it and so also closes the caller's stream.
 */
package com.torbedor.iReader.tools;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers working on path strings.
 */
public final class FILE {

    private FILE() {
    }

    /**
     * True only when the path is non-null and something exists there, whether a file or a
     * directory.
     */
    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file; true if it is gone afterwards. */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A path that is already missing counts as success.
        return !file.exists() || file.delete();
    }

    /**
     * Copies the stream into {@code path} (parent folders are created) and closes the stream.
     * Returns the number of bytes written, or -1 on failure (a partial file is removed).
     */
    public static long copy(InputStream in, String path) {
        if (in == null || path == null) {
            return -1;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // mkdirs failure is not checked here; it shows up as the FileOutputStream IOException
        // below.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long total = 0;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            out = null;
            file.delete();
            total = -1;
        } finally {
            closeQuietly(out);
            // The caller's stream is closed on every path except the early null return.
            closeQuietly(in);
        }
        return total;
    }

    /** Renames (moves) a file, replacing an existing target; parent folders are created. */
    public static boolean rename(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing target is deleted first because File.renameTo may fail when the destination
        // exists.
        if (dst.exists() && !dst.delete()) {
            return false;
        }
        return src.renameTo(dst);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }


    /** The file name of {@code path} without its folder and extension ("a/b/book.txt" gives "book"). */
    public static String getNameNoPostfix(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole, so ".nomedia" stays ".nomedia", while
        // "a.b.txt" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Deletes the downloaded chapters and the chapter list of online book {@code bookId}. */
    public static void clearChapCache(int bookId) {
        // The chapter cache folder is the parent of the chapter-list path that PATH builds for
        // this book id.
        File dir = new File(PATH.getChapListPathName_New(bookId)).getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct children are removed. The folder itself goes only if that leaves it
                // empty, since File.delete removes only empty directories.
                file.delete();
            }
        }
        if (dir != null) {
            dir.delete();
        }
    }

    /**
     * The folder part of {@code path} with its trailing separator ("/a/b/book.txt" gives "/a/b/");
     * "" for a bare file name, null for null.
     */
    public static String getPath(String path) {
        if (path == null) {
            return null;
        }
        // With no separator lastIndexOf gives -1, so substring(0, 0) returns "". "/a/b/book.txt"
        // has its last separator at index 4, giving "/a/b/".
        return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
    }

    /** True when {@code path} is an existing directory. */
    public static boolean isDirExist(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** Creates the directory and its missing parents; true if it exists afterwards. */
    public static boolean createDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        // An existing directory counts as success. A regular file at the path makes both checks
        // false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the directory with everything in it (or the file); true if it is gone. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // listFiles returns null for a plain file, so the recursion stops at files and deletes
        // them directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // The exists() check also counts as success a directory that was already gone.
        return dir.delete() || !dir.exists();
    }

    /** Creates the directories the file {@code path} will live in. */
    public static boolean createDirWithFile(String path) {
        File parent = new File(path).getParentFile();
        // A bare file name has no parent folder, and that counts as success.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /** Writes {@code data} to {@code path} (replacing it); false on an error. */
    public static boolean writeFile(byte[] data, String path) {
        // Unlike copy, this neither creates parent folders nor removes a partly written file on
        // error.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Writes what {@code in} holds to {@code path} (replacing it) and closes {@code in}; false on an error. */
    public static boolean writeFile(InputStream in, String path) {
        return copy(in, path) >= 0;
    }

    /** The text (UTF-8) of the file at {@code path}, null when it cannot be read. */
    public static String read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        // The whole file is buffered in memory before it is decoded.
        try (InputStream in = new java.io.FileInputStream(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
