/*
 * A JSON object holding a variable's name, type and value; a null value is stored as
 * JSONObject.NULL so that the key is kept.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class VariableItem extends JSONObject {
    // Hidden (empty) JSON keys.
    private static final String[] KEYS = {"", "", ""};

    VariableItem(EventReporter reporter, ApptimizeVar var, String type, Object value) throws JSONException {
        put(KEYS[0], var.getName());
        put(KEYS[1], type);
        put(KEYS[2], value == null ? JSONObject.NULL : value);
    }
}
