/*
 * Pairs a config with exactly one payload: each constructor sets either the event or the content
 * and leaves the other null, which is how BEvent.post tells the two cases apart.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * What BEvent.post carries for a queue (named by its config): either one event to add to the
 * queue, or cached content ("[event,event,...]") to upload.
 */
public class EventMessage {

    private final EventData2 data;
    private final String content;
    private final EventConfig config;

    public EventMessage(EventData2 data, EventConfig config) {
        this.data = data;
        this.content = null;
        this.config = config;
    }

    /**
     * A null content gives a message that BEvent.post ignores, since neither payload is set.
     */
    public EventMessage(String content, EventConfig config) {
        this.data = null;
        this.content = content;
        this.config = config;
    }

    /** The event to add, or null for an upload. */
    public EventData2 getData() {
        return data;
    }

    /** The content to upload, or null for an event. */
    public String getContent() {
        return content;
    }

    public EventConfig getConfig() {
        return config;
    }
}
