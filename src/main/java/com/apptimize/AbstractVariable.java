/*
 * Base for named, typed variables. toJson builds a fresh JSON object on each call and lets
 * writeJson fill it with the kind, the name and the declared type.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, typed variable that can be written to JSON.
 */
abstract class AbstractVariable extends ConfigConstants {
    static final String TAG = AbstractVariable.class.getSimpleName();
    static int controlFlag;

    final String name;
    final String type;

    AbstractVariable(String name, String type) {
        this.name = name;
        this.type = type;
    }

    String getName() {
        return name;
    }

    /**
     * The base class has no attributes and returns null, so callers must handle null.
     */
    public Map<String, Object> getAttributes() {
        return null;
    }

    public abstract String getTypeName();

    /**
     * Subclasses can override this to add fields; the KIND value comes from getTypeName, which
     * each subclass supplies.
     */
    protected void writeJson(JSONObject json) throws JSONException {
        json.put(KIND, getTypeName());
        json.put(NAME, name);
        json.put(TYPE, type);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }
}
