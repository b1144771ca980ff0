/*
 * Each instance runs one expiry-and-upload pass on its own daemon thread, reading all settings
 * from the CrashUploadConfig it was given. The thread does the file work and starts the request.
 * Only the channel listener, on success, deletes the sent logs and moves the stamp, so after a
 * failed post the logs and stamp stay as they were and a later pass sends them again.
 */
package crashreport;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.crashcollect.CrashLog;
import com.torbedor.iReader.crashcollect.CrashUploadConfig;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Uploads the crash logs that {@link CrashLog} wrote ({@code crash_*.log} in the log folder).
 * Creating one starts a single pass on a background thread:
 * <ol>
 * <li>logs older than {@code reserveDays} days are deleted (0 keeps them all);</li>
 * <li>unless the last upload is less than {@code uploadTime} minutes old, the oldest
 * {@code maxCount} logs (all when 0) are posted to {@code url} as
 * {@code {"topic":"crash","logs":["<log text>", ...]}};</li>
 * <li>on success those logs are deleted and the file at {@code path} is touched: its
 * modification time is the time of the last upload.</li>
 * </ol>
 */
public class CzKit {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final CrashUploadConfig config;

    public CzKit(CrashUploadConfig config) {
        this.config = config;
        // The pass starts inside the constructor, so the config must be complete beforehand; as a
        // daemon, the thread does not keep the process alive.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runPass();
            }
        }, "crash-upload");
        worker.setDaemon(true);
        worker.start();
    }

    private void runPass() {
        String dir = CrashLog.logDir != null ? CrashLog.logDir : PATH.getLogDir();
        // The directory CrashLog recorded wins over the default log folder; listFiles gives null
        // when that folder is missing or is not a folder, and the pass then ends.
        File[] found = new File(dir).listFiles();
        if (found == null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<File> logs = new ArrayList<>();
        for (File f : found) {
            // Only regular files named crash_*.log are handled; other entries are neither deleted
            // nor sent.
            if (!f.isFile() || !f.getName().startsWith("crash_") || !f.getName().endsWith(".log")) {
                continue;
            }
            // Expiry runs before the url check, so it happens even when uploads are off; for
            // example, reserveDays 3 deletes a log last changed 4 days ago.
            if (config.reserveDays > 0 && now - f.lastModified() > config.reserveDays * DAY) {
                f.delete();
            } else {
                logs.add(f);
            }
        }
        if (logs.isEmpty() || config.url == null || config.url.length() == 0) {
            return;
        }
        final File stamp = config.path == null ? null : new File(config.path);
        // uploadTime is in minutes: 30 gives 1,800,000 ms, so a stamp touched 10 minutes ago stops
        // the pass. Without a path or a stamp file, nothing throttles the upload.
        if (stamp != null && stamp.exists() && now - stamp.lastModified() < config.uploadTime * 60L * 1000L) {
            return;
        }
        File[] sorted = logs.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // The list is sorted oldest first, so maxCount 5 with 8 logs sends the 5 oldest and leaves
        // the newest 3.
        int count = config.maxCount > 0 ? Math.min(config.maxCount, sorted.length) : sorted.length;
        final List<File> batch = new ArrayList<>();
        JSONArray texts = new JSONArray();
        // An unreadable log still uses a slot, so fewer than count logs may be sent; each text and
        // its file are added together, keeping batch to exactly the files whose text went out.
        for (int i = 0; i < count; i++) {
            try {
                texts.put(read(sorted[i]));
                batch.add(sorted[i]);
            } catch (IOException e) {
                // unreadable log: left for a later pass
            }
        }
        if (batch.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("topic", config.topic);
            body.put("logs", texts);
        } catch (JSONException e) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType != HttpEvent.EVENT_SUCCESS) {
                    return;
                }
                // Logs written after the batch was built are not in it and survive.
                for (File f : batch) {
                    f.delete();
                }
                touch(stamp);
            }
        });
        channel.getUrlStringWithData(config.url, body.toString().getBytes(StandardCharsets.UTF_8),
                HttpChannel.METHOD_POST, 1);
    }

    private static void touch(File stamp) {
        if (stamp == null) {
            return;
        }
        try {
            File parent = stamp.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // createNewFile returns false when the stamp already exists, and its time is then set
            // to now, so either way the modification time marks this upload.
            if (!stamp.createNewFile()) {
                stamp.setLastModified(System.currentTimeMillis());
            }
        } catch (IOException e) {
            // the next pass may upload again sooner; nothing else depends on the stamp
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
