package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements Converter<Object,JsonValue> {

    @Override
    public Object toNative(JsonValue v) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue fromNative(Object value) {
        return new JsonValue();
    }

    @Override
    public Class<Object> getNativeClass() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getJsonClass() {
        return JsonValue.class;
    }
}
