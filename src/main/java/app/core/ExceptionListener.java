/*
 * Callback for reported exceptions, each given as one map.
 */
package app.core;

import java.util.Map;

/** Receives each reported exception as a map of its details. */
public interface ExceptionListener {
    void onException(Map map);
}
