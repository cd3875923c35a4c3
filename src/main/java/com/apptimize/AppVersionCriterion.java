/*
 * Criterion that reads the named attribute from the evaluation context and always compares it as a
 * version. writeTo stores the attribute name in the JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class AppVersionCriterion extends Criterion {
    private static final String field = "";
    private final String name;

    AppVersionCriterion(String name) {
        super(null);
        this.name = name;
    }

    @Override
    Object getValue(EvaluationContext evaluationContext) {
        return evaluationContext.getAttributes().get(name);
    }

    @Override
    boolean comparesAsVersion(EvaluationContext evaluationContext) {
        return true;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(field, name);
    }
}
