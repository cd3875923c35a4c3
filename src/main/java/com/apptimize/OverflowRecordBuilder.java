/*
 * Fluent builder for overflow records: setCount stores the pending count, and build passes the
 * builder to the record's constructor, which reads the count from it.
 */
package com.apptimize;

final class OverflowRecordBuilder extends EventBuilder<OverflowRecord, OverflowRecordBuilder> {
    int count;

    OverflowRecordBuilder(EventKind type) {
        super(type);
    }

    OverflowRecordBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    @Override
    OverflowRecordBuilder self() {
        return this;
    }

    @Override
    OverflowRecord build() {
        return new OverflowRecord(this);
    }
}
