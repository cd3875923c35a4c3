package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingRecord extends SerializableEvent
{
    private long timestamp;
    private long duration;
    private long count;

    public static TimingRecordBuilder<?> builder()
    {
        return new TimingRecordBuilderImpl(EventKind.TIMING);
    }

    protected TimingRecord(TimingRecordBuilder<?> builder)
    {
        super(builder);
        this.timestamp = TimingRecordBuilder._access$2000(builder);
        this.duration = TimingRecordBuilder._access$2100(builder);
        this.count = TimingRecordBuilder._access$2200(builder);
    }

    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException
    {
        encoder.put("", this.timestamp);
        encoder.put("", this.duration);
        encoder.put("", this.count);
    }
}
