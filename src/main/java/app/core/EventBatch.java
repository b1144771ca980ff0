/*
 * Collects events and their store record ids in two parallel lists. Index i of events belongs to
 * index i of recordIds, and add keeps them aligned.
 */
package app.core;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Events sent together in one upload, with the store ids of their records. */
public final class EventBatch {
    public final List<JSONObject> events = new ArrayList<>();
    public final List<Long> recordIds = new ArrayList<>();

    public void add(long recordId, JSONObject event) {
        recordIds.add(recordId);
        events.add(event);
    }
}
