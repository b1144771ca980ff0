package callback;

/** Told once when a {@link Task} ends. */
public interface TaskListener {

    /**
     * @param task       the task that ended
     * @param taskFinish true when it completed, false when it failed or was cancelled
     * @param data       its result (e.g. the written file path), or the reason it failed
     */
    void onFinish(Task task, boolean taskFinish, Object data);
}
