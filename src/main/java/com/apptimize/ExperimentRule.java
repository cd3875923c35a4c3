/*
 * Holds one rule read from server JSON, made of two condition lists and the ExperimentInfo they
 * guard. It also supplies the condition parser that ExperimentData uses for its top-level
 * conditions and its flags. fromJson reads the ANY, ALL and INFO members of one rule object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enables an experiment info when any of its any-conditions, or else all of its all-conditions, hold.
 */
class ExperimentRule {
    private final List<TargetingRule> anyConditions;
    private final List<TargetingRule> allConditions;
    private final ExperimentInfo info;

    ExperimentRule(List<TargetingRule> anyConditions, List<TargetingRule> allConditions, ExperimentInfo info) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.info = info;
    }

    List<TargetingRule> getAnyConditions() {
        return anyConditions;
    }

    List<TargetingRule> getAllConditions() {
        return allConditions;
    }

    ExperimentInfo getInfo() {
        return info;
    }

    static ExperimentRule fromJson(JSONObject json, AppContext context) {
        List<TargetingRule> any = parseConditions(json.optJSONArray(ExperimentData.ANY), context);
        JSONObject info = json.optJSONObject(ExperimentData.INFO);
        // A missing ANY array becomes an empty list and a missing INFO object an empty
        // ExperimentInfo, but a missing ALL array stays null, so getAllConditions may return null.
        return new ExperimentRule(any != null ? any : new ArrayList<TargetingRule>(),
                parseConditions(json.optJSONArray(ExperimentData.ALL), context),
                new ExperimentInfo(info != null ? info : new JSONObject()));
    }

    /**
     * @return the parsed rules, or null when the array is absent (a missing list matches)
     */
    static List<TargetingRule> parseConditions(JSONArray array, AppContext context) {
        if (array == null) {
            return null;
        }
        List<TargetingRule> rules = new ArrayList<TargetingRule>();
        // An entry that is not a JSON object, such as a number at index 2, stops parsing with
        // ConfigException "Condition 2 is not an object", and no partial list is returned.
        for (int i = 0; i < array.length(); i++) {
            JSONObject rule = array.optJSONObject(i);
            if (rule == null) {
                throw new ConfigException("Condition " + i + " is not an object");
            }
            rules.add(TargetingRule.parse(rule, context));
        }
        return rules;
    }
}
