/*
 * Describes a view group as JSON with its child count and whether it clips its children.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

final class ViewGroupInfo {
    private ViewGroupInfo() {
    }

    static Object describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("childCount", group.getChildCount());
        json.put("clipChildren", ViewGroupUtils.isClipChildren(group));
        return json;
    }
}
