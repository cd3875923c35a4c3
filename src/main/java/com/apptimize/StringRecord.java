/*
 * An event record of kind EventKind.STRING_VALUE that copies its string from the builder;
 * writeExtras adds that string to the JSON object it is given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringRecord extends SerializableEvent
{
    private final String stringValue;

    public static StringRecordBuilder<?> builder()
    {
        return new StringRecordBuilderImpl(EventKind.STRING_VALUE);
    }

    protected StringRecord(StringRecordBuilder<?> builder)
    {
        super(builder);
        this.stringValue = builder.value;
    }

    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException
    {
        encoder.put("", this.stringValue);
    }
}
