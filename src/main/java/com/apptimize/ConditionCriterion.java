/*
 * Criterion that reads the named service flag from the evaluation context and writes only that
 * name into JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConditionCriterion extends Criterion {
    private static final String field = "";
    private final String name;

    ConditionCriterion(String name, AppContext context) {
        super(context);
        this.name = name;
    }

    @Override
    Object getValue(EvaluationContext evaluationContext) {
        return evaluationContext.getServiceFlags().get(name);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        // Only the name is written; the flag's value is read afresh at each evaluation.
        json.put(field, name);
    }
}
