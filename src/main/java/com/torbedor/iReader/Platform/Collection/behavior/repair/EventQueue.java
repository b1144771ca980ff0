/*
 * Buffers a topic's events in memory and appends them as numbered JSON lines to the topic's cache
 * file, through the XOR stream wrappers unless plain text is set. readCache turns the file back
 * into one JSON array text. add triggers flush by count, and BEvent's timer calls flush and then
 * readCache before an upload. All three methods are synchronized on the queue, so they never
 * interleave.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The event queue of one topic. Added events are kept in memory until the config's cache size is
 * reached (0: each event at once) and then appended to {@code <logPath>/mob_analysis.sjbd}, one
 * JSON object per line ({@link CustomEvent}), XOR-encoded unless
 * {@link EventSettings#LOG_PLAIN_TEXT}. The file is the upload cache: it stays until the upload
 * listener removes it after a successful upload.
 */
public class EventQueue {

    static final String CACHE_FILE = "mob_analysis.sjbd";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final EventConfig config;
    private final List<EventData2> pending = new ArrayList<>();
    /**
     * Number of the last event written; it advances only after a successful write and starts at 0
     * for each new queue.
     */
    private int sequence;

    public EventQueue(EventConfig config) {
        this.config = config;
    }

    public synchronized void add(EventData2 data) {
        pending.add(data);
        // A cache size of 0 or less counts as 1, so each event is written at once; with 5, the
        // fifth add writes all five.
        if (pending.size() >= Math.max(1, config.getCacheSize())) {
            flush();
        }
    }

    /** Appends the events held in memory to the cache file; they stay in memory if that fails. */
    public synchronized void flush() {
        // Without a log path nothing is written, and events keep piling up in memory.
        if (pending.isEmpty() || config.getLogPath() == null) {
            return;
        }
        File file = new File(config.getLogPath(), CACHE_FILE);
        file.getParentFile().mkdirs();
        StringBuilder lines = new StringBuilder();
        // Numbering uses a local copy. With sequence 3 and two events, they get 4 and 5, and
        // sequence becomes 5 only once the write has succeeded; after a failure the same numbers
        // are used again.
        int sn = sequence;
        for (EventData2 data : pending) {
            CustomEvent event = new CustomEvent(data.type, data.name, data.params);
            event.sequence = ++sn;
            lines.append(event.toJsonString()).append('\n');
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file, true));
            if (!EventSettings.LOG_PLAIN_TEXT) {
                // The XOR wrapper sits over the buffered stream; out then names the outermost
                // stream, which the finally block closes.
                out = new XorOutputStream(out);
            }
            out.write(lines.toString().getBytes(UTF_8));
            out.flush();
            sequence = sn;
            pending.clear();
        } catch (IOException e) {
            LOG.e("write event cache fail", e);
        } finally {
            close(out);
        }
    }

    /**
     * The cached events as a JSON array "[e1,e2,...]", or null when the file is missing, empty or
     * smaller than the config's minimum file size.
     */
    public synchronized String readCache() {
        File file = config.getLogPath() == null ? null : new File(config.getLogPath(), CACHE_FILE);
        if (file == null || !file.isFile() || file.length() == 0 || file.length() < config.getMinFileSize()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            if (!EventSettings.LOG_PLAIN_TEXT) {
                in = new XorInputStream(in);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and the first line opens the array, so lines {"a":1} and
                // {"b":2} give [{"a":1},{"b":2}].
                if (!line.isEmpty()) {
                    sb.append(sb.length() == 0 ? "[" : ",").append(line);
                }
            }
        } catch (IOException e) {
            LOG.e("read event cache fail", e);
            return null;
        } finally {
            close(in);
        }
        return sb.length() == 0 ? null : sb.append(']').toString();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
