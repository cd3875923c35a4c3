/*
 * An event record of kind EventKind.IDENTIFIER that takes its identifier from the builder when
 * built; writeExtras adds that identifier to the JSON object it is given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IdentifierRecord extends SerializableEvent
{
    private final String identifier;

    public static IdentifierRecordBuilder<?> builder()
    {
        return new IdentifierRecordBuilderImpl(EventKind.IDENTIFIER);
    }

    protected IdentifierRecord(IdentifierRecordBuilder<?> builder)
    {
        super(builder);
        this.identifier = builder.value;
    }

    @Override
    protected void writeExtras(JSONObject encoder) throws JSONException
    {
        encoder.put("", this.identifier);
    }
}
