/*
 * An immutable triple of id, cycle and variant id, serialized under the keys id, cycle and
 * variantId.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a run test by test (or code block) id, cycle and variant; -1 means unknown.
 */
class TestKey {
    private final long id;
    private final long cycle;
    private final long variantId;

    TestKey(long id, long cycle, long variantId) {
        this.id = id;
        this.cycle = cycle;
        this.variantId = variantId;
    }

    /**
     * Returns the stored cycle value unchanged.
     */
    long getStartTime() {
        return cycle;
    }

    /**
     * Returns the stored variantId unchanged.
     */
    long getEndTime() {
        return variantId;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("cycle", cycle);
        json.put("variantId", variantId);
        return json;
    }
}
