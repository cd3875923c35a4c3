/*
 * Stores no direct value: getValue returns the attributes instead, and the JSON form adds the
 * from-code flag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the variables whose value is their map of attributes.
 */
abstract class ValueVariable extends VariableValue {
    final boolean maxVersionFromCode;
    final DeferredVariable deferred;
    final VariableProcessor processor;

    ValueVariable(String name, String type, boolean maxVersionFromCode, DeferredVariable deferred, VariableProcessor processor) {
        // Passing null means the inherited VALUE entry is written as JSON null.
        super(name, type, null);
        this.maxVersionFromCode = maxVersionFromCode;
        this.deferred = deferred;
        this.processor = processor;
    }

    @Override
    Object getValue() {
        return getAttributes();
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put(FROM_CODE, maxVersionFromCode);
    }
}
