/*
 * Sends the recorded behaviour events to the configured URL in batches, remembering by event time
 * how far the uploads have got. configure() has to run before start() posts anything. start()
 * walks BEvent's records, skips those at or before uploadedUntil, builds a JSON batch and posts it
 * through an HttpChannel. The channel's listener calls finished() when the post succeeds or fails.
 * The uploading flag is set in start() and cleared in finished(), which keeps a second post from
 * starting while one is in flight; both methods lock the single instance.
 */
package msgupload;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Uploads the behaviour events recorded by {@link BEvent} that were not uploaded yet. Each
 * {@link #start()} posts the oldest not-yet-uploaded events, at most the configured count (all
 * when 0), to the configured URL as a JSON array of
 * {@code {"type":..,"name":..,"time":..,"params":{..}}}; after a successful post the next upload
 * starts after the last event it carried.
 */
public class MessageUploader {

    private static final MessageUploader INSTANCE = new MessageUploader();

    private String url;
    private int maxCount;
    /** Time of the newest event uploaded so far. */
    private long uploadedUntil;
    private boolean uploading;

    public static MessageUploader getInstance() {
        return INSTANCE;
    }

    /** Sets the upload URL and the most events one upload carries (0 = no limit). */
    public synchronized void configure(String url, int maxCount) {
        this.url = url;
        this.maxCount = maxCount;
    }

    /** Posts the pending events once; does nothing without a URL, events or while a post runs. */
    public synchronized void start() {
        if (url == null || url.length() == 0 || uploading) {
            return;
        }
        JSONArray batch = new JSONArray();
        long last = uploadedUntil;
        List<BEvent.Record> events = BEvent.getEvents();
        for (BEvent.Record record : events) {
            // Records not newer than the mark are passed over. Example: with the mark at 100,
            // maxCount 2 and records at 90, 110, 120 and 130, the batch carries 110 and 120. On
            // success the mark becomes 120, and the next start sends 130.
            if (record.time <= uploadedUntil) {
                continue;
            }
            if (maxCount > 0 && batch.length() >= maxCount) {
                break;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("type", record.type);
                json.put("name", record.name);
                json.put("time", record.time);
                JSONObject params = new JSONObject();
                for (Map.Entry<String, String> e : record.params.entrySet()) {
                    params.put(e.getKey(), e.getValue());
                }
                json.put("params", params);
                batch.put(json);
                last = record.time;
            } catch (JSONException e) {
                // a record that cannot be written is skipped
            }
        }
        if (batch.length() == 0) {
            return;
        }
        uploading = true;
        // Captured for the callback, which runs after start() has returned. The mark moves only
        // when the post succeeds, so after a failure the same events are sent again on the next
        // start.
        final long newest = last;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType == HttpEvent.EVENT_SUCCESS || msgType == HttpEvent.EVENT_FAIL) {
                    finished(msgType == HttpEvent.EVENT_SUCCESS, newest);
                }
            }
        });
        channel.getUrlStringWithData(url, batch.toString().getBytes(StandardCharsets.UTF_8), HttpChannel.METHOD_POST, 1);
    }

    private synchronized void finished(boolean success, long newest) {
        uploading = false;
        // The newest > uploadedUntil check keeps the mark from ever moving backwards; a failure
        // only clears the flag.
        if (success && newest > uploadedUntil) {
            uploadedUntil = newest;
        }
    }
}
