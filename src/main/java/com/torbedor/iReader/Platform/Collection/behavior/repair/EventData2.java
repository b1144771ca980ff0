/*
 * Carries one event's topic, type, name and parameters to a topic's queue; the fields are final,
 * but the map is a private, mutable copy.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.util.HashMap;
import java.util.Map;

/**
 * One behaviour event for the queue of a topic: its type ("event", "click", "show"...), name and
 * parameters. Built from a topic and parameters alone, the type is the topic and there is no
 * name.
 */
public class EventData2 {

    public final String topic;
    public final String type;
    public final String name;
    public final Map<String, String> params;

    public EventData2(String topic, Map<String, String> params) {
        this(topic, topic, null, params);
    }

    public EventData2(String topic, String type, String name, Map<String, String> params) {
        this.topic = topic;
        this.type = type;
        this.name = name;
        // The caller's map is copied, so its later changes do not reach the event; null gives an
        // empty map.
        this.params = params == null ? new HashMap<String, String>() : new HashMap<>(params);
    }
}
