/*
 * Routes exception reports into tracking by recording the given map as an "exception" event
 * through StatSdk.
 */
package app.tracking;

import app.core.ExceptionListener;

import java.util.Map;

final class ExceptionCallback implements ExceptionListener {
    ExceptionCallback() {
    }

    @Override
    public void onException(Map map) {
        StatSdk.recordEvent("exception", map);
    }
}
