/*
 * An event noting one late event's timestamp and session and the range of the timeline it skipped.
 * The four values come from GapRecordBuilder and are added to the event's JSON next to the base
 * fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks a stretch of the timeline left out because an event arrived a minute or more after later ones.
 */
class GapRecord extends SerializableEvent {
    private final long eventTimestamp;
    private final long eventSessionId;
    private final long gapStart;
    private final long gapEnd;

    static GapRecordBuilder builder() {
        return new GapRecordBuilder(EventKind.GAP);
    }

    protected GapRecord(GapRecordBuilder builder) {
        super(builder);
        this.eventTimestamp = builder.eventTimestamp;
        this.eventSessionId = builder.eventSessionId;
        this.gapStart = builder.gapStart;
        this.gapEnd = builder.gapEnd;
    }

    /**
     * All four keys are always written under these exact names, and a value the builder was never
     * given is written as zero.
     */
    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException {
        encoder.put("eventTimestamp", this.eventTimestamp);
        encoder.put("eventSessionId", this.eventSessionId);
        encoder.put("gapStart", this.gapStart);
        encoder.put("gapEnd", this.gapEnd);
    }
}
