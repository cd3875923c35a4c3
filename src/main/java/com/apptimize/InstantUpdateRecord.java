/*
 * Holds one parsed update record. A single value field serves as the winning value for winners and
 * as the update value for instant updates, and the winner flag decides which reading applies.
 * fromJson reads leniently with opt getters, so missing fields become defaults instead of errors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server instant update or winner for one variable, with the variables and groups it touches.
 */
class InstantUpdateRecord {
    private final String variableName;
    private final boolean winner;
    private final Object value;
    private final Object declaredValue;
    private final String valueType;
    /**
     * Null when the JSON had no variables array, but empty when the array was present and empty.
     */
    private final List<ConfigConstants> variables;

    InstantUpdateRecord(String variableName, boolean winner, Object value, Object declaredValue, String valueType, List<ConfigConstants> variables) {
        this.variableName = variableName;
        this.winner = winner;
        this.value = value;
        this.declaredValue = declaredValue;
        this.valueType = valueType;
        this.variables = variables;
    }

    String getVariableName() {
        return variableName;
    }

    boolean isWinner() {
        return winner;
    }

    /**
     * Exactly one of isWinner and isInstantUpdate is true for any record.
     */
    boolean isInstantUpdate() {
        return !winner;
    }

    /**
     * Reads the same field as getUpdateValue; which getter fits depends on isWinner.
     */
    Object getWinningValue() {
        return value;
    }

    Object getUpdateValue() {
        return value;
    }

    Object getDeclaredValue() {
        return declaredValue;
    }

    String getValueType() {
        return valueType;
    }

    List<ConfigConstants> getVariables() {
        return variables;
    }

    static InstantUpdateRecord fromJson(JSONObject json, AppContext context) throws JSONException {
        List<ConfigConstants> variables = null;
        JSONArray array = json.optJSONArray(ExperimentData.VARIABLES);
        if (array != null) {
            variables = new ArrayList<ConfigConstants>();
            // Each entry must be an object, because getJSONObject throws on any other entry and
            // the whole record then fails to parse.
            for (int i = 0; i < array.length(); i++) {
                variables.add(ConfigConstants.fromJson(array.getJSONObject(i), context));
            }
        }
        // A missing name gives an empty string, a missing winner flag gives false, a missing value
        // or declared value gives null, and a missing type stays null through the explicit null
        // fallback.
        return new InstantUpdateRecord(json.optString(ExperimentData.NAME), json.optBoolean(ExperimentData.WINNER),
                json.opt(ExperimentData.VALUE), json.opt(ExperimentData.DECLARED), json.optString(ExperimentData.TYPE, null), variables);
    }
}
