/*
 * A converter pairing JsonValue with plain JSON values that carries no data across: toJson always
 * yields JSONObject.NULL and fromJson returns a new JsonValue built with no arguments, whatever it
 * is given.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements Converter<Object,JsonValue> {

    @Override
    public Object toJson(JsonValue value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue fromJson(Object value) {
        return new JsonValue();
    }

    @Override
    public Class<Object> getJsonType() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getValueType() {
        return JsonValue.class;
    }
}
