package com.torbedor.iReader.fileDownload;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the file downloads (books, fonts, themes) and their records, by the path each file is
 * downloaded to. A download runs on its own thread; each change of its state is sent to the screen
 * in front as message {@link #MSG_DOWNLOAD_CHANGED} with the {@link DOWNLOAD_INFO} under
 * "downloadInfo". A finished skin ({@link FileDownloadInfor#TYPE_SKIN}) is unpacked into
 * {@link FileDownloadConfig#getSkinUnzipDstPath} before it counts as done.
 */
public final class FileDownloadManager {

    /** A download's state changed (also what the shelf refreshes a book's state on). */
    public static final int MSG_DOWNLOAD_CHANGED = 920021;

    private static final FileDownloadManager INSTANCE = new FileDownloadManager();

    private final Map<String, FileDownloadInfor> records = new ConcurrentHashMap<>();
    /** The thread of each running download; a paused or replaced one that is still reading stops. */
    private final Map<String, Thread> runners = new ConcurrentHashMap<>();

    private FileDownloadManager() {
    }

    public static FileDownloadManager getInstance() {
        return INSTANCE;
    }

    /** Deletes the records of finished downloads whose file is gone, so they can be downloaded again. */
    public void checkBookAndDeleteRecord() {
        for (FileDownloadInfor infor : records.values()) {
            if (infor.mDownload_INFO.downloadStatus == DOWNLOAD_INFO.STATUS_DONE && !FILE.isExist(infor.mDownload_INFO.filePathName)) {
                records.remove(infor.mDownload_INFO.filePathName);
            }
        }
    }

    /** Pauses every running download, as a tap on its button does. */
    public void pauseAll() {
        for (FileDownloadInfor infor : records.values()) {
            DOWNLOAD_INFO info = infor.mDownload_INFO;
            synchronized (info) {
                if (info.downloadStatus != DOWNLOAD_INFO.STATUS_DOWNLOADING) {
                    continue;
                }
                info.downloadStatus = DOWNLOAD_INFO.STATUS_PAUSED;
                runners.remove(info.filePathName);
            }
            notifyChanged(info);
        }
    }

    /** Keeps the record of {@code infor}'s file, replacing an earlier one of the same path. */
    public void add(FileDownloadInfor infor) {
        records.put(infor.mDownload_INFO.filePathName, infor);
    }

    /** The record of the file downloaded to {@code filePathName}, or null. */
    public FileDownloadInfor getProperty(String filePathName) {
        return filePathName == null ? null : records.get(filePathName);
    }

    /** The download task of the file at {@code filePathName}, or null when it has no record. */
    public FileDownload getTask(String filePathName) {
        FileDownloadInfor infor = getProperty(filePathName);
        return infor == null ? null : new FileDownload(infor);
    }

    /**
     * Drops the finished download record of the book at {@code bookPath} once the book is opened;
     * a download still running keeps its record. {@code type} and {@code bookId} name the book.
     */
    public void removeRecommedDb(String bookPath, int type, int bookId) {
        FileDownloadInfor infor = getProperty(bookPath);
        if (infor != null && infor.mDownload_INFO.downloadStatus == DOWNLOAD_INFO.STATUS_DONE) {
            records.remove(bookPath);
        }
    }

    /**
     * The user's tap on a file's download button: a running download is paused, any other one
     * (not started, paused, failed, or done and then lost) starts again from the beginning.
     */
    public void changeStatus(String filePathName) {
        final FileDownloadInfor infor = getProperty(filePathName);
        if (infor == null) {
            return;
        }
        final DOWNLOAD_INFO info = infor.mDownload_INFO;
        synchronized (info) {
            if (info.downloadStatus == DOWNLOAD_INFO.STATUS_DOWNLOADING) {
                info.downloadStatus = DOWNLOAD_INFO.STATUS_PAUSED;
                runners.remove(filePathName);
                notifyChanged(info);
                return;
            }
            info.downloadStatus = DOWNLOAD_INFO.STATUS_DOWNLOADING;
            info.downloadSize = 0;
        }
        notifyChanged(info);
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                download(infor);
            }
        }, "FileDownload");
        runners.put(filePathName, runner);
        runner.start();
    }

    private void download(FileDownloadInfor infor) {
        DOWNLOAD_INFO info = infor.mDownload_INFO;
        String tmp = info.filePathName + ".tmp";
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new java.net.URL(info.fileURL).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + info.fileURL);
            }
            info.fileTotalSize = Math.max(0, connection.getContentLength());
            FILE.createDirWithFile(tmp);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (info.downloadStatus != DOWNLOAD_INFO.STATUS_DOWNLOADING || !isRunner(info)) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    info.downloadSize += n;
                    notifyChanged(info);
                }
            }
            if (info.fileTotalSize == 0) {
                info.fileTotalSize = info.downloadSize;
            }
            done = isRunner(info) && FILE.rename(tmp, info.filePathName)
                    && (infor.mType != FileDownloadInfor.TYPE_SKIN
                    || unzip(info.filePathName, FileDownloadConfig.getSkinUnzipDstPath(infor.mShowName)));
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (info) {
                if (info.downloadStatus == DOWNLOAD_INFO.STATUS_DOWNLOADING && isRunner(info)) {
                    if (done) {
                        info.downloadStatus = DOWNLOAD_INFO.STATUS_DONE;
                    } else {
                        info.reset();
                    }
                }
            }
            notifyChanged(info);
        }
    }

    private boolean isRunner(DOWNLOAD_INFO info) {
        return runners.get(info.filePathName) == Thread.currentThread();
    }

    /** Unpacks the zip archive {@code zipPath} into the folder {@code dstDir}; false on failure. */
    private static boolean unzip(String zipPath, String dstDir) {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
            int count = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().contains("..")) {
                    continue;
                }
                File file = new File(dstDir, entry.getName());
                FILE.createDirWithFile(file.getPath());
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                count++;
            }
            return count > 0;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    private static void notifyChanged(DOWNLOAD_INFO info) {
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOAD_CHANGED;
        Bundle data = new Bundle();
        data.putSerializable("downloadInfo", info);
        msg.setData(data);
        APP.sendMessage(msg);
    }
}
