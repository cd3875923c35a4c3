/*
 * An event with one extra field: the count set on its builder is written into its JSON under
 * "pending".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recorded once when the local event store reaches its cap; carries how many events were pending.
 */
class OverflowRecord extends SerializableEvent {
    private final int count;

    /**
     * New builders are typed as overflow events, and the count stays 0 until setCount is called.
     */
    static OverflowRecordBuilder builder() {
        return new OverflowRecordBuilder(EventKind.OVERFLOW);
    }

    protected OverflowRecord(OverflowRecordBuilder builder) {
        super(builder);
        this.count = builder.count;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("pending", this.count);
    }
}
