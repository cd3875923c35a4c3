package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a run test by test (or code block) id, cycle and variant; -1 means unknown.
 */
class TestKey {
    private final long id;
    private final long startTime;
    private final long endTime;

    TestKey(long id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("cycle", startTime);
        json.put("variantId", endTime);
        return json;
    }
}
