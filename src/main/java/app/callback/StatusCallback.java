/*
 * Outcome of a permission request: granted, or denied with a reason.
 */
package app.callback;

public interface StatusCallback {
    void onGranted();

    void onDenied(String reason);
}
