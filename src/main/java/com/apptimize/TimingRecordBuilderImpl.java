/*
 * Concrete timing record builder: self() returns this for chaining, and build() hands the whole
 * builder to the TimingRecord constructor.
 */
package com.apptimize;

final class TimingRecordBuilderImpl extends TimingRecordBuilder<TimingRecordBuilderImpl> {
    TimingRecordBuilderImpl(EventKind type) {
        super(type);
    }

    @Override
    TimingRecordBuilderImpl self() {
        return this;
    }

    @Override
    TimingRecord build() {
        return new TimingRecord(this);
    }
}
