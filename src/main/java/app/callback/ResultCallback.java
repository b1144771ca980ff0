/*
 * Callback for an async operation: success with a string, or a Throwable.
 */
package app.callback;

public interface ResultCallback {
    void onSuccess(String result);

    void onFailure(Throwable e);
}
