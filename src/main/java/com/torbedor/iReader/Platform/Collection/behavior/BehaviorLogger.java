/*
 * Builds a click event from resource, block and page fields, drops those that are null or empty,
 * and records it through BEvent.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.HashMap;
import java.util.Map;

/**
 * Click events of the app's own pages, recorded through {@link BEvent#clickEvent}.
 */
public final class BehaviorLogger {

    private BehaviorLogger() {
    }

    /**
     * Records a click on a resource (its type, id or position, and name) inside a block (its
     * type and name) of a page. Empty or null values are left out of the event.
     */
    public static void logClick(String resType, String resId, String resName, String blockType,
                                String blockName, String pageKey) {
        Map<String, String> params = new HashMap<>();
        put(params, "cli_res_type", resType);
        put(params, "cli_res_id", resId);
        put(params, "cli_res_name", resName);
        put(params, "block_type", blockType);
        put(params, "block_name", blockName);
        put(params, "page_key", pageKey);
        // Unlike BehaviorHelper's reader events, no page type is set here.
        BEvent.clickEvent(params, true, null);
    }

    /**
     * A key is present only when its value is non-empty text.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }
}
