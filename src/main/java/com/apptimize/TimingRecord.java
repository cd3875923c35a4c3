/*
 * An event record of kind EventKind.TIMING that carries a server time and a first and last
 * sequence number, all copied from the builder; writeExtras adds the three long values to the JSON
 * object in that order.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingRecord extends SerializableEvent
{
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    public static TimingRecordBuilder<?> builder()
    {
        return new TimingRecordBuilderImpl(EventKind.TIMING);
    }

    protected TimingRecord(TimingRecordBuilder<?> builder)
    {
        super(builder);
        this.serverTime = builder.serverTime;
        this.firstSequence = builder.firstSequence;
        this.lastSequence = builder.lastSequence;
    }

    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException
    {
        encoder.put("", this.serverTime);
        encoder.put("", this.firstSequence);
        encoder.put("", this.lastSequence);
    }
}
