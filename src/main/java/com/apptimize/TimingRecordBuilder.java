/*
 * Fluent builder base for timing records. The self-typed parameter lets each setter return the
 * concrete builder, so calls chain, as in setServerTime(5).setLastSequence(9).
 */
package com.apptimize;

abstract class TimingRecordBuilder<B extends TimingRecordBuilder<B>> extends EventBuilder<TimingRecord, B> {
    /**
     * -1 marks a value that was never set.
     */
    long serverTime = -1L;
    long firstSequence = -1L;
    long lastSequence = -1L;

    TimingRecordBuilder(EventKind type) {
        super(type);
    }

    B setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    B setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    B setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }
}
