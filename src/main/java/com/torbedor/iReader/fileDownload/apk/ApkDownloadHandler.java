/*
 * download() turns the message data into a URL and a file under the cache's apk folder and hands
 * them to start(), which registers the pair and begins an HttpChannel transfer. RUNNING and
 * DOWNLOADS are shared by all threads: RUNNING holds the URLs in flight and is touched only under
 * its own lock, and DOWNLOADS maps each URL to its file until it succeeds. resume() and check()
 * read that state later.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.PATH;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/**
 * APK tasks of the server's message channel. {@link #download} fetches an APK into the
 * {@code apk} folder of the cache folder and keeps each unfinished download (its URL and file) for
 * the running process, so {@link #resume} can start a failed one again; {@link #onDownloadStart} and
 * {@link #onDownloaded} record the server's download notices as behaviour events.
 */
public final class ApkDownloadHandler {

    /**
     * A plain HashSet, so every use holds its lock, which also makes start's checks and its adds
     * one step.
     */
    private static final Set<String> RUNNING = new HashSet<>();
    /**
     * Maps URL to file. An entry stays after a failure so resume can retry it, and goes only on
     * success.
     */
    private static final Map<String, File> DOWNLOADS = new ConcurrentHashMap<>();

    private ApkDownloadHandler() {
    }

    /**
     * Downloads the APK that {@code data} names: a URL, or JSON {@code {"url":..,"name":..}}. The
     * file is {@code <name>.apk}, the name defaulting to the last part of the URL path. A URL
     * already downloading, or one that is not http(s), is ignored; a failed download leaves no file
     * and is kept for {@link #resume}.
     */
    public static void download(String data) {
        if (data == null) {
            return;
        }
        String url = data.trim();
        String name = null;
        if (url.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(url);
                url = json.optString("url", "");
                // A missing "name" gives null, and a missing "url" gives "", which the scheme
                // check below drops.
                name = json.optString("name", null);
            } catch (JSONException e) {
                return;
            }
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return;
        }
        if (name == null || name.length() == 0) {
            String path = url.replaceFirst("[?#].*$", "");
            // Example: a path ending in /dl/reader.apk with the query ?v=2 drops the query, keeps
            // reader.apk, then strips .apk to give reader. A URL ending in "/" gives an empty
            // name.
            name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.apk$", "");
        }
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // app" becomes "my_app"; an empty result falls back to "download".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "download";
        }
        File dir = new File(PATH.getCacheDir(), "apk");
        dir.mkdirs();
        start(url, new File(dir, name + ".apk"));
    }

    private static void start(final String key, final File target) {
        synchronized (RUNNING) {
            // Nothing starts for the same URL, or for another running URL that writes the same
            // file, such as two URLs ending in the same name.
            if (RUNNING.contains(key)) {
                return;
            }
            for (String running : RUNNING) {
                if (target.equals(DOWNLOADS.get(running))) {
                    return;
                }
            }
            RUNNING.add(key);
            DOWNLOADS.put(key, target);
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Only success and failure events end a transfer; other events are ignored.
                if (msgType == HttpEvent.EVENT_SUCCESS || msgType == HttpEvent.EVENT_FAIL) {
                    if (msgType == HttpEvent.EVENT_FAIL) {
                        // A failed transfer leaves no file but keeps its DOWNLOADS entry.
                        target.delete();
                    }
                    synchronized (RUNNING) {
                        RUNNING.remove(key);
                        if (msgType == HttpEvent.EVENT_SUCCESS) {
                            DOWNLOADS.remove(key);
                        }
                    }
                }
            }
        });
        channel.getUrlFile(key, target.getAbsolutePath());
    }

    /** Starts again every download of this process that failed and is not running. */
    public static void resume() {
        // start skips URLs that are still running, so only stopped failures restart.
        for (Map.Entry<String, File> download : DOWNLOADS.entrySet()) {
            start(download.getKey(), download.getValue());
        }
    }

    /**
     * Checks the APKs in the {@code apk} folder that are not downloading: one that is not a whole
     * archive (its download was cut off by an exit) is deleted.
     */
    public static void check() {
        // Holds the files being written, copied under the lock; the folder scan then works on this
        // copy.
        Set<File> running = new HashSet<>();
        synchronized (RUNNING) {
            for (String key : RUNNING) {
                running.add(DOWNLOADS.get(key));
            }
        }
        File[] files = new File(PATH.getCacheDir(), "apk").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                if (!running.contains(files[i])) {
                    // Opening the file as a ZipFile reads the archive directory. Any file that
                    // fails this, whether an APK cut off or any non-zip file, is deleted.
                    new ZipFile(files[i]).close();
                }
            } catch (Exception e) {
                files[i].delete();
            }
        }
    }

    /** Records the server's "download started" notice as event "apk_download_start". */
    public static void onDownloadStart(String data) {
        BEvent.event("apk_download_start", data);
    }

    /** Records the server's "downloaded" notice as event "apk_downloaded". */
    public static void onDownloaded(String data) {
        BEvent.event("apk_downloaded", data);
    }
}
