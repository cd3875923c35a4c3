/*
 * Each setter stores its value in a field and returns self(). A subclass implements self() to
 * return itself with its own type, so chained calls keep that type until build() makes the record.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Collects the common fields of a record before it is frozen into a {@link SerializableEvent}.
 * The sequence is the record's key in storage (createdAt); sequenceNumber holds the session id,
 * updatedAt the wall-clock time of tracking and endedAt the elapsed-realtime clock.
 */
abstract class EventBuilder<C extends SerializableEvent, B extends EventBuilder<C, B>> {
    /**
     * Fixed at construction, while the setters may change every other field until build.
     */
    final EventKind type;
    String detail;
    long createdAt;
    long startedAt;
    long endedAt;
    long updatedAt;
    long sequenceNumber;
    /**
     * Starts as an empty map, so attributes() is not null until something assigns a map.
     */
    Map<String, Object> attributes = Collections.emptyMap();
    /**
     * Private, unlike the other fields, so it is read and set only through eventType() and
     * setEventType.
     */
    private EventType eventType;

    EventBuilder(EventKind type) {
        this.type = type;
    }

    abstract B self();

    abstract C build();

    EventKind type() {
        return type;
    }

    EventType eventType() {
        return eventType;
    }

    B setEventType(EventType eventType) {
        this.eventType = eventType;
        return self();
    }

    Map<String, Object> attributes() {
        return attributes;
    }

    B setUserId(String userId) {
        this.detail = userId;
        return self();
    }

    B setSequence(long sequence) {
        this.createdAt = sequence;
        return self();
    }

    long timestamp() {
        return startedAt;
    }

    B setTimestamp(long timestamp) {
        this.startedAt = timestamp;
        return self();
    }

    B setClock(long wallTime, long elapsedTime) {
        this.updatedAt = wallTime;
        this.endedAt = elapsedTime;
        return self();
    }

    long sessionId() {
        return sequenceNumber;
    }

    B setSessionId(long sessionId) {
        this.sequenceNumber = sessionId;
        return self();
    }
}
