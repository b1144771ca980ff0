/*
 * Callable whose call() does no work and always returns null.
 */
package app.tracking;

import java.util.concurrent.Callable;

final class NullCallable implements Callable<Object> {
    NullCallable() {
    }

    public Object call() {
        return null;
    }
}
