package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra details of one tracked view for its description.
 */
final class ViewDetailsJson extends JSONObject {
    ViewDetailsJson(ViewTrackingNode node, View view) {
        try {
            put("id", view.getId());
            put("enabled", view.isEnabled());
            put("alpha", view.getAlpha());
            // True when the node holds any override.
            put("modified", !node.overrides.isEmpty());
        } catch (JSONException e) {
            // A failing put, such as one with a NaN alpha, is logged, and the fields already put
            // stay.
            Log2.warn(ViewTrackingNode.TAG, e.toString(), e);
        }
    }
}
