/*
 * Collects finished task ids in a concurrent set and sends them to the server as one comma-joined
 * parameter together with the user name. Only a reply whose code is 0 removes the ids, and only
 * the ids that were sent. A volatile flag keeps uploads to one request at a time, and uploadTasks
 * returns at once when an upload is running or nothing is recorded.
 */
package com.torbedor.iReader.task;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

/**
 * The user's feature tasks (read, share, pick a theme, ...) that earn rewards once reported to the
 * server ({@link URL#URL_TASK_UPLOAD}). A task stays recorded until the server has taken it.
 */
public final class TaskMgr {

    private static final TaskMgr INSTANCE = new TaskMgr();

    private TaskMgr() {
    }

    public static TaskMgr getInstance() {
        return INSTANCE;
    }

    /** True while an upload runs; another one waits for the next call. */
    private volatile boolean uploading;

    /** Reports the finished tasks to the server; those it took are forgotten. */
    public void uploadTasks() {
        if (uploading || featureTasks.isEmpty()) {
            return;
        }
        uploading = true;
        // Snapshot of the ids being sent: ids added while the request runs are not in it, so a
        // success removes only what the server received. Example: 2 and 5 are sent, 7 is added
        // meanwhile, and a success leaves 7.
        final List<Integer> tasks = new ArrayList<>(featureTasks);
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("tasks", TextUtils.join(",", tasks));
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object resultObj) {
                if (msgType == 5) {
                    try {
                        // A missing code reads as -1, and a reply that is not JSON throws into the
                        // catch; in both cases the ids are kept for the next upload.
                        if (new JSONObject(String.valueOf(resultObj)).optInt("code", -1) == 0) {
                            featureTasks.removeAll(tasks);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only message types 0 and 5 clear the flag, and 5 is the only type whose result
                // is read.
                if (msgType == 0 || msgType == 5) {
                    uploading = false;
                }
            }
        });
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_TASK_UPLOAD), params);
    }


    /** Ids of the feature tasks done since the last upload (e.g. 2: created a shelf folder). */
    private final Set<Integer> featureTasks = new CopyOnWriteArraySet<>();

    /** Records that the user did feature task {@code taskId}; kept for the next upload. */
    public void addFeatureTask(int taskId) {
        // Because the store is a set, doing the same task twice before an upload records it once.
        featureTasks.add(taskId);
    }
}
