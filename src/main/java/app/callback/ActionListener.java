/*
 * Listener told when a Task starts and when it finishes.
 */
package app.callback;

import android.support.annotation.NonNull;

import app.entity.Task;

public interface ActionListener {
	void onStart(@NonNull Task id);

	void onFinish(@NonNull Task id);
}
