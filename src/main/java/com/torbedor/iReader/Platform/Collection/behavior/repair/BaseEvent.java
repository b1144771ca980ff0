/*
 * Base for events that subclasses render both as a JSON string and as a JSONObject; it holds the
 * event type and a public sequence number, which CustomEvent writes as "sn".
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import org.json.JSONObject;

public abstract class BaseEvent {
    protected String eventType;
    public int sequence;

    public BaseEvent(String eventType) {
        this.eventType = eventType;
    }

    abstract String toJsonString();

    abstract JSONObject toJson();


}
