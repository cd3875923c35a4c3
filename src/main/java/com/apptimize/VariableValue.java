/*
 * Pairs a name and type with a resolved value. Equality and hash use only the name and type, so
 * two instances that differ only in value are equal.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable with its value as resolved for this user.
 */
class VariableValue extends AbstractVariable {
    private final Object value;

    VariableValue(String name, String type, Object value) {
        super(name, type);
        this.value = value;
    }

    Object getValue() {
        return value;
    }

    @Override
    public String getTypeName() {
        return type;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        // Null is written as JSONObject.NULL so that the key stays in the output.
        json.put(VALUE, value == null ? JSONObject.NULL : value);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        VariableValue other = (VariableValue) o;
        return ConditionValidator.areEqual(name, other.name) && ConditionValidator.areEqual(type, other.type);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes: a name hash of 2 and a type hash of 5 give 31*2+5 = 67, and a
        // null part counts as 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}
