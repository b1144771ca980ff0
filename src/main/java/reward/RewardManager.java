/*
 * Queries a reward grant over HTTP and reports it through a Task. queryReward() creates a Task
 * whose listener passes the outcome to the TaskCallback, then sends a GET whose listener ends that
 * task. Event type 0 ends it as failed with the event data, and type 5 parses the response JSON.
 * Each call creates its own channel and task.
 */
package reward;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

import callback.Task;
import callback.TaskListener;
import task.TaskCallback;

/**
 * Asks the server whether a reward (e.g. chapters unlocked by watching a video) is granted for a
 * book: GET {@link #QUERY_URL}?bid=&type=, answered {code: 0, body: {status}}; status 1 means
 * granted. The answer ends a {@link Task} keyed "reward_<bid>_<type>", which reports to the
 * callback with the body as result (the failure reason otherwise).
 */
public class RewardManager {

    public static final String QUERY_URL = URL.URL_BASE_PHP + "/api/reward/query";

    private static final RewardManager INSTANCE = new RewardManager();

    private RewardManager() {
    }

    public static RewardManager getInstance() {
        return INSTANCE;
    }

    /** {@code retry}: a failed connection is tried once more. */
    public void queryReward(int bookId, int type, final TaskCallback callback, boolean retry) {
        final Task task = new Task("reward_" + bookId + "_" + type, new TaskListener() {
            @Override
            public void onFinish(Task task, boolean taskFinish, Object data) {
                if (callback != null) {
                    callback.onComplete(task, taskFinish, data);
                }
            }
        });
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                // Other event types are ignored, so the task ends only on type 0 or type 5.
                if (eventType == 0) {
                    task.finish(false, data);
                } else if (eventType == 5) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        JSONObject body = json.optJSONObject("body");
                        // Granted only when code is 0, a body exists and its status is 1; a
                        // missing code reads as -1. Example: {code:0, body:{status:0}} ends the
                        // task as failed, with the msg text as data.
                        boolean granted = json.optInt("code", -1) == 0 && body != null && body.optInt("status") == 1;
                        task.finish(granted, granted ? body : json.optString("msg"));
                    } catch (Exception e) {
                        // Text that does not parse as JSON ends the task as failed, with the
                        // exception as data.
                        task.finish(false, e);
                    }
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(QUERY_URL + "?bid=" + bookId + "&type=" + type), 0, retry ? 1 : 0);
    }
}
