/*
 * Permission checking and requesting for an Android app. requestPermissions reports the outcome
 * through a StatusCallback, and onRequestPermissionsResult receives the Activity's answer together
 * with its request code.
 */
package app.callback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

public interface PermissionHandler {
	boolean hasPermission(@NonNull Context ctx, @NonNull String permission);

	void onRequestPermissionsResult(@NonNull Activity activity, int code, @NonNull String[] permissions, @NonNull int[] results);

	void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, StatusCallback callback);
}
