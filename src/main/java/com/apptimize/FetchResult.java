/*
 * Holds one evaluated configuration as read-only views, compares two of them to report experiments
 * entered and left, and serializes itself to JSON. The constructor wraps the given collections
 * without copying them, so callers must not change them afterwards. compare works on the active
 * key sets and turns the differing ids into records through the payload of the result that holds
 * them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One evaluated configuration: active and local variables, their code blocks, the enrolled tests.
 */
class FetchResult {
    private final ExperimentState state;
    private final Map<String, VariableValue> activeVariables;
    private final Map<String, VariableValue> localVariables;
    private final Map<String, Long> codeBlockIds;
    /**
     * Ids of the experiments active in this result; compare diffs these sets.
     */
    private final Set<Long> activeKeys;
    private final Set<String> removedKeys;
    private final List<ExperimentInfo> experimentInfos;

    FetchResult(ExperimentState state, Map<String, VariableValue> activeVariables, Map<String, VariableValue> localVariables,
                Map<String, Long> codeBlockIds, Set<Long> activeKeys, Set<String> removedKeys, List<ExperimentInfo> experimentInfos) {
        this.state = state;
        this.activeVariables = Collections.unmodifiableMap(activeVariables);
        this.localVariables = Collections.unmodifiableMap(localVariables);
        this.codeBlockIds = Collections.unmodifiableMap(codeBlockIds);
        this.activeKeys = Collections.unmodifiableSet(activeKeys);
        this.removedKeys = Collections.unmodifiableSet(removedKeys);
        this.experimentInfos = Collections.unmodifiableList(experimentInfos);
    }

    ExperimentState getState() {
        return state;
    }

    Map<String, VariableValue> getActiveVariables() {
        return activeVariables;
    }

    Map<String, VariableValue> getLocalVariables() {
        return localVariables;
    }

    Map<String, Long> getCodeBlockIds() {
        return codeBlockIds;
    }

    Set<Long> getActiveKeys() {
        return activeKeys;
    }

    Set<String> getRemovedKeys() {
        return removedKeys;
    }

    List<ExperimentInfo> getExperimentInfos() {
        return experimentInfos;
    }

    /**
     * Returns a record for each id the payload knows, in the set's iteration order, and silently
     * skips unknown ids.
     */
    List<ExperimentRecord> getRecordsFor(Set<Long> ids) {
        List<ExperimentRecord> records = new ArrayList<ExperimentRecord>();
        // A missing state, or a payload that is not ExperimentData, gives an empty list, so
        // compare reports nothing for that side.
        if (state == null || !(state.getPayload() instanceof ExperimentData)) {
            return records;
        }
        ExperimentData data = (ExperimentData) state.getPayload();
        for (Long id : ids) {
            ExperimentRecord record = data.findRecord(id);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Either side may be null and then counts as having no active keys. Example: old keys {1, 2}
     * and new keys {2, 3} give left {1}, reported as unenrolled from the old result's records, and
     * entered {3}, reported as enrolled from the new result's records; key 2 causes no call.
     */
    static void compare(FetchResult old, FetchResult now, DiffCallback callback) {
        Set<Long> before = old == null ? Collections.<Long>emptySet() : old.activeKeys;
        Set<Long> after = now == null ? Collections.<Long>emptySet() : now.activeKeys;
        Set<Long> left = new HashSet<Long>(before);
        left.removeAll(after);
        Set<Long> entered = new HashSet<Long>(after);
        entered.removeAll(before);
        // Every unenrollment is reported before any enrollment.
        if (old != null) {
            for (ExperimentRecord record : old.getRecordsFor(left)) {
                callback.onUnenrolled(record);
            }
        }
        if (now != null) {
            for (ExperimentRecord record : now.getRecordsFor(entered)) {
                callback.onEnrolled(record);
            }
        }
    }

    /**
     * Fields are written by position into one array under ExperimentState.FIELDS, so their order
     * is the format: state, active variables, local variables, code block ids, active keys,
     * removed keys, experiment infos. A missing state is written as JSON null.
     */
    JSONObject toJson() {
        JSONArray fields = new JSONArray();
        try {
            fields.put(state == null ? JSONObject.NULL : state.toJson());
            fields.put(variablesJson(activeVariables));
            fields.put(variablesJson(localVariables));
            fields.put(new JSONObject(codeBlockIds));
            fields.put(new JSONArray(activeKeys));
            fields.put(new JSONArray(removedKeys));
            fields.put(ExperimentInfo.toJsonArray(experimentInfos));
            return new JSONObject().put(ExperimentState.FIELDS, fields);
        } catch (JSONException e) {
            Log2.warn(ConfigStateManager.logTag, fields.toString(), e);
            return new JSONObject();
        }
    }

    /**
     * Each value serializes itself, and its map key becomes the JSON key.
     */
    private static JSONObject variablesJson(Map<String, VariableValue> variables) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, VariableValue> entry : variables.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }
}
