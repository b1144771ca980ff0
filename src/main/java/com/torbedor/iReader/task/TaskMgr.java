package com.torbedor.iReader.task;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * The user's feature tasks (read, share, pick a theme, ...) that earn rewards once reported to the
 * server. Recording tasks and the report request come in a later issue; until then there is
 * nothing to upload.
 */
public final class TaskMgr {

    private static final TaskMgr INSTANCE = new TaskMgr();

    private TaskMgr() {
    }

    public static TaskMgr getInstance() {
        return INSTANCE;
    }

    /** Reports the finished tasks to the server (none are recorded in this build yet). */
    public void uploadTasks() {
    }


    /** Ids of the feature tasks done since the last upload (e.g. 2: created a shelf folder). */
    private final Set<Integer> featureTasks = new CopyOnWriteArraySet<>();

    /** Records that the user did feature task {@code taskId}; kept for the next upload. */
    public void addFeatureTask(int taskId) {
        featureTasks.add(taskId);
    }
}
