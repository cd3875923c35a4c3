/*
 * fromJson picks the subclass from the kind field: group, flag, dictionary, or by default a plain
 * typed variable; subclasses write themselves back through toJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the variables and variable groups sent by the server.
 */
abstract class ConfigConstants {
    // Keys and kind names of the server's JSON; hidden (empty) like every string of the tree
    static final String KIND = "";
    static final String NAME = "";
    static final String TYPE = "";
    static final String VALUE = "";
    static final String FROM_CODE = "";
    static final String INFO = "";
    static final String GROUP_KIND = "";
    static final String FLAG_KIND = "";
    static final String DICTIONARY_KIND = "";

    abstract JSONObject toJson() throws JSONException;

    static String formatName(String name) {
        // Example: name x gives 'x' in single quotes; null gives 'null'.
        return "'" + name + "'";
    }

    static ConfigConstants fromJson(JSONObject json, AppContext appContext) throws JSONException {
        String kind = json.optString(KIND);
        if (GROUP_KIND.equals(kind)) {
            return GroupVariable.fromJson(json);
        }
        if (FLAG_KIND.equals(kind)) {
            // A flag without a value reads as false through optBoolean.
            return new FlagVariable(json.getString(NAME), json.optBoolean(VALUE));
        }
        if (DICTIONARY_KIND.equals(kind)) {
            return MapVariable.fromJson(json, null, null);
        }
        // JSON null becomes Java null rather than JSONObject.NULL; a missing name or type throws
        // JSONException.
        return new VariableValue(json.getString(NAME), json.getString(TYPE), json.isNull(VALUE) ? null : json.get(VALUE));
    }
}
