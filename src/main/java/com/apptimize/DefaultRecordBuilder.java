/*
 * A concrete builder whose self() returns itself and whose build() hands all its fields to a new
 * PendingEventsRecord.
 */
package com.apptimize;

final class DefaultRecordBuilder extends RecordBuilder<DefaultRecordBuilder> {
    DefaultRecordBuilder(EventKind type) {
        super(type);
    }

    @Override
    DefaultRecordBuilder self() {
        return this;
    }

    @Override
    PendingEventsRecord build() {
        return new PendingEventsRecord(this);
    }
}
