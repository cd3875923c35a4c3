/*
 * Builds and serializes one tracked app event. builder creates a Builder of kind EVENT that holds
 * a copy of the arguments and the event type, build makes the record, and writeExtras adds the
 * name, the type key and the arguments to the record's JSON.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked app event: its name, type and arguments.
 */
class EventRecord extends SerializableEvent {
    private final String name;
    private final String eventType;
    private final Map<String, Object> args;

    static Builder builder(String name, EventType type, Map<String, Object> args) {
        Builder builder = new Builder(name, args);
        return builder.setEventType(type);
    }

    protected EventRecord(Builder builder) {
        super(builder);
        this.name = builder.name;
        // A builder without an event type stores null, and putOpt then leaves the eventType field
        // out of the JSON.
        this.eventType = builder.eventType() == null ? null : builder.eventType().getKey();
        this.args = builder.args;
    }

    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException {
        encoder.put("name", this.name);
        encoder.putOpt("eventType", this.eventType);
        encoder.put("args", new JSONObject(this.args));
    }

    static final class Builder extends EventBuilder<EventRecord, Builder> {
        final String name;
        final Map<String, Object> args;

        Builder(String name, Map<String, Object> args) {
            super(EventKind.EVENT);
            this.name = name;
            // Copying the map keeps later changes by the caller out of the record; null arguments
            // become an empty map, so the args field is always written.
            this.args = args == null ? new HashMap<String, Object>() : new HashMap<String, Object>(args);
        }

        @Override
        Builder self() {
            return this;
        }

        @Override
        EventRecord build() {
            return new EventRecord(this);
        }
    }
}
