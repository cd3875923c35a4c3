/*
 * Writes a single experiment info as a one-element array under INFO, tagged with the group kind,
 * and reads it back from the same form.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of variables, present in the app when its experiment info is.
 */
class GroupVariable extends ConfigConstants {
    private final ExperimentInfo info;

    GroupVariable(ExperimentInfo info) {
        this.info = info;
    }

    ExperimentInfo getInfo() {
        return info;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, GROUP_KIND);
        // The info is wrapped in a list so the same array form as other info lists is used.
        json.put(INFO, ExperimentInfo.toJsonArray(Collections.singletonList(info)));
        return json;
    }

    static GroupVariable fromJson(JSONObject json) throws JSONException {
        List<ExperimentInfo> infos = ExperimentInfo.parseList(json.getJSONArray(INFO));
        // An empty array gives a group with a null info, and any entries after the first are
        // dropped.
        return new GroupVariable(infos.isEmpty() ? null : infos.get(0));
    }
}
