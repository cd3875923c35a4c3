/*
 * Wraps one JSON object and derives everything from it: the CHANGES array on demand, conversion of
 * lists to and from JSON arrays, and equality by the object's serialized text.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment or group that an evaluation found active, kept with the JSON it came from.
 */
class ExperimentInfo {
    // Key of the server's JSON; hidden (empty) like every string of the tree
    static final String CHANGES = "";

    static boolean trackingEnabled;

    private final JSONObject source;

    ExperimentInfo(JSONObject source) {
        this.source = source;
    }

    JSONArray getChanges() {
        JSONArray changes = source.optJSONArray(CHANGES);
        // An absent or non-array CHANGES member yields a new empty array, so callers never receive
        // null.
        return changes != null ? changes : new JSONArray();
    }

    static List<ExperimentInfo> parseList(JSONArray array) throws JSONException {
        List<ExperimentInfo> infos = new ArrayList<ExperimentInfo>();
        // The array must be non-null and every element an object, or getJSONObject throws
        // JSONException.
        for (int i = 0; i < array.length(); i++) {
            infos.add(new ExperimentInfo(array.getJSONObject(i)));
        }
        return infos;
    }

    static JSONArray toJsonArray(List<ExperimentInfo> infos) {
        JSONArray array = new JSONArray();
        for (ExperimentInfo info : infos) {
            // The wrapped objects themselves are put into the array, not copies.
            array.put(info.source);
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        // Two infos are equal when their JSON text is identical, and hashCode hashes the same text
        // so the two stay consistent.
        return o instanceof ExperimentInfo && source.toString().equals(((ExperimentInfo) o).source.toString());
    }

    @Override
    public int hashCode() {
        return source.toString().hashCode();
    }
}
