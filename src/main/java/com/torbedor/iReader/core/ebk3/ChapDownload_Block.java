package com.torbedor.iReader.core.ebk3;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one chapter of an online book into {@code chapFile} (used to repair a book whose
 * file was lost); reports start, success and failure on the main thread.
 */
public class ChapDownload_Block {

    private final String url;
    private final String bookFile;
    private final String chapFile;
    private final int bookId;
    private final int chapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private ChapDownloadListener listener = new ChapDownloadListener();

    public ChapDownload_Block(String url, String bookFile, String chapFile, int bookId, int chapter) {
        this.url = url;
        this.bookFile = bookFile;
        this.chapFile = chapFile;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public void setListener(ChapDownloadListener listener) {
        this.listener = listener == null ? new ChapDownloadListener() : listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void start() {
        listener.onStart();
        Ebk3Downloader.getInstance().started(bookFile);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download();
                Ebk3Downloader.getInstance().stopped(bookFile);
                if (cancelled) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "chap-download-" + bookId + "-" + chapter).start();
    }

    private boolean download() {
        HttpURLConnection conn = null;
        File tmp = new File(chapFile + ".tmp");
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = tmp.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled) {
                        return false;
                    }
                    out.write(buf, 0, n);
                }
            }
            return tmp.renameTo(new File(chapFile));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            tmp.delete();
        }
    }
}
