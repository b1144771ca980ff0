/*
 * Completion callback for a started Task, called once with a success flag and a result.
 */
package task;

import callback.Task;

/** Told once when a {@link Task} the caller started completes or fails. */
public interface TaskCallback {

    void onComplete(Task task, boolean success, Object result);
}
