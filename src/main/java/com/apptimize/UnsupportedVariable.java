package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable of a type this library cannot use; it keeps its JSON so that it can be written back.
 */
class UnsupportedVariable extends AbstractVariable {
    private final JSONObject json;

    UnsupportedVariable(JSONObject json, ConstructorAccessMarker marker) {
        // optString gives an empty string for a missing name or type rather than failing.
        super(json.optString(NAME), json.optString(TYPE));
        this.json = json;
    }

    @Override
    public String getTypeName() {
        // The reported type name comes from the KIND field, not from the type passed to the
        // superclass.
        return json.optString(KIND);
    }

    @Override
    protected void writeJson(JSONObject out) throws JSONException {
        // Copies every stored key verbatim, replacing any key of the same name that is already in
        // out.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, json.get(key));
        }
    }
}
