/*
 * A criterion whose value is the metadata entry stored under its name, or null when that entry is
 * absent. It writes the name to JSON and gives the base class no AppContext.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CustomCriterion extends Criterion {
    private static final String field = "";
    private final String name;

    CustomCriterion(String name) {
        super(null);
        this.name = name;
    }

    @Override
    Object getValue(EvaluationContext evaluationContext) {
        return evaluationContext.getMetadata().get(name);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(field, name);
    }
}
