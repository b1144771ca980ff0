/*
 * Guards the ended and canceled flags with the task's own lock but calls the listener outside it,
 * so a listener can query the task without blocking.
 */
package callback;

/**
 * A piece of background work known by its key (e.g. the file it writes). It ends exactly once:
 * completed, failed or cancelled, and its {@link TaskListener} is told then.
 */
public class Task {

    private final String key;
    private final TaskListener listener;
    private boolean ended;
    private boolean canceled;

    public Task(String key, TaskListener listener) {
        this.key = key;
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isEnded() {
        return ended;
    }

    /** Cancels the task; its listener is told it did not finish. No-op once ended. */
    public void cancel() {
        synchronized (this) {
            if (ended) {
                return;
            }
            // canceled is set before finish, so the listener can tell a cancel (isCanceled true)
            // from a failure; both arrive with success false, and cancel passes null data.
            canceled = true;
        }
        finish(false, null);
    }

    /** Ends the task with {@code success} and {@code data}; only the first call counts. */
    public void finish(boolean success, Object data) {
        synchronized (this) {
            // Example: finish(false, reason) after finish(true, path) returns here; the listener
            // saw only the first call.
            if (ended) {
                return;
            }
            ended = true;
        }
        if (listener != null) {
            listener.onFinish(this, success, data);
        }
    }
}
