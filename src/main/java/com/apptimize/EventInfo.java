/*
 * Holds one parsed experiment variant. fromJson reads the record fields, the variables and the
 * targeting conditions from one JSON object, and the getters return them unchanged. The variables
 * map is exposed only as an unmodifiable view.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment in the data: its record, its share of users, targeting and variables.
 */
class EventInfo {
    private final ExperimentRecord record;
    private final int weight;
    private final List<TargetingRule> conditions;
    private final Map<String, VariableValue> variables;
    private final ExperimentInfo info;

    EventInfo(ExperimentRecord record, int weight, List<TargetingRule> conditions, Map<String, VariableValue> variables, ExperimentInfo info) {
        this.record = record;
        this.weight = weight;
        this.conditions = conditions;
        // The view wraps the given map without copying it, so later changes to that map show
        // through; fromJson passes a map that nothing else holds.
        this.variables = Collections.unmodifiableMap(variables);
        this.info = info;
    }

    long getId() {
        return record.getId();
    }

    ExperimentRecord getRecord() {
        return record;
    }

    /**
     * Percentage of the users of the test that this variant gets.
     */
    int getWeight() {
        return weight;
    }

    List<TargetingRule> getConditions() {
        return conditions;
    }

    Map<String, VariableValue> getVariables() {
        return variables;
    }

    ExperimentInfo getInfo() {
        return info;
    }

    static EventInfo fromJson(JSONObject json, AppContext context) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so either gives a null start
        // time rather than 0.
        Long start = json.isNull(ExperimentData.START_TIME) ? null : Long.valueOf(json.optLong(ExperimentData.START_TIME));
        // Missing fields fall back to the opt defaults: 0 for the ids, the cycle and the weight,
        // and -1 for the variant id.
        ExperimentRecord record = new ExperimentRecord(json.optLong(ExperimentData.ID), json.optLong(ExperimentData.TEST_ID),
                json.optString(ExperimentData.TEST_NAME), json.optString(ExperimentData.TEST_LABEL),
                json.optInt(ExperimentData.VARIANT_ID, -1), json.optString(ExperimentData.VARIANT_NAME),
                json.optLong(ExperimentData.CYCLE), start);
        Map<String, VariableValue> variables = new LinkedHashMap<String, VariableValue>();
        JSONArray array = json.optJSONArray(ExperimentData.VARIABLES);
        // A missing variables array leaves the map empty; an element that is not a JSON object
        // makes getJSONObject throw JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            ConfigConstants variable = ConfigConstants.fromJson(array.getJSONObject(i), context);
            // Only entries parsed as VariableValue are kept; other ConfigConstants kinds are
            // dropped. Entries are keyed by name, so a repeated name keeps the later value at the
            // first one's position in the LinkedHashMap order.
            if (variable instanceof VariableValue) {
                variables.put(((VariableValue) variable).getName(), (VariableValue) variable);
            }
        }
        // info is null when the key is missing, and the constructor then stores null.
        JSONObject info = json.optJSONObject(ExperimentData.INFO);
        return new EventInfo(record, json.optInt(ExperimentData.WEIGHT),
                ExperimentRule.parseConditions(json.optJSONArray(ExperimentData.CONDITIONS), context),
                variables, info != null ? new ExperimentInfo(info) : null);
    }
}
