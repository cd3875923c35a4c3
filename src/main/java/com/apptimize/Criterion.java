/*
 * Base of the targeting criteria: each subclass supplies the value to compare from an evaluation
 * context and its own JSON form. By default no criterion compares as a version, and
 * reportMissingValue logs the subclass name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Criterion {
    final AppContext context;

    Criterion(AppContext context) {
        this.context = context;
    }

    abstract Object getValue(EvaluationContext evaluationContext);

    abstract void writeTo(JSONObject json) throws JSONException;

    boolean comparesAsVersion(EvaluationContext evaluationContext) {
        return false;
    }

    void reportMissingValue() {
        Log2.verbose(TargetingRule.logTag, getClass().getSimpleName());
    }
}
