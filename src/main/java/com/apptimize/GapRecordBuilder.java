/*
 * Fluent builder for GapRecord. Each setter stores one long and returns the builder for chaining,
 * and build hands the builder itself to the record's constructor.
 */
package com.apptimize;

final class GapRecordBuilder extends EventBuilder<GapRecord, GapRecordBuilder> {
    /**
     * A value that is never set stays zero.
     */
    long eventTimestamp;
    long eventSessionId;
    long gapStart;
    long gapEnd;

    GapRecordBuilder(EventKind type) {
        super(type);
    }

    GapRecordBuilder setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
        return this;
    }

    GapRecordBuilder setEventSessionId(long eventSessionId) {
        this.eventSessionId = eventSessionId;
        return this;
    }

    GapRecordBuilder setGapStart(long gapStart) {
        this.gapStart = gapStart;
        return this;
    }

    GapRecordBuilder setGapEnd(long gapEnd) {
        this.gapEnd = gapEnd;
        return this;
    }

    /**
     * Returns this typed as the concrete builder, so chained calls keep this type.
     */
    @Override
    GapRecordBuilder self() {
        return this;
    }

    @Override
    GapRecord build() {
        return new GapRecord(this);
    }
}
