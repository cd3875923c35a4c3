package com.apptimize;

abstract class TimingRecordBuilder<B extends TimingRecordBuilder<B>> extends EventBuilder<TimingRecord, B> {
    private long serverTime = -1L;
    private long firstSequence = -1L;
    private long lastSequence = -1L;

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

    static long _access$2000(TimingRecordBuilder<?> builder) {
        return builder.serverTime;
    }

    static long _access$2100(TimingRecordBuilder<?> builder) {
        return builder.firstSequence;
    }

    static long _access$2200(TimingRecordBuilder<?> builder) {
        return builder.lastSequence;
    }
}
