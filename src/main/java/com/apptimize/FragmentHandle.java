/*
 * Builds path elements from classes, matches them against JSON path elements and writes them as
 * JSON. Only class name and index take part in matching; kind and owner are written out but never
 * compared.
 */
package com.apptimize;

import android.view.View;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a view or screen path: an activity, fragment, object or view, by kind, class, optional owner class
 * and optional index.
 */
final class FragmentHandle {
    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String OWNER = "owner";
    static final String INDEX = "index";

    private final String kind;
    private final String className;
    private final String ownerName;
    private final Integer index;

    private FragmentHandle(String kind, String className, String ownerName, Integer index) {
        this.kind = kind;
        this.className = className;
        this.ownerName = ownerName;
        this.index = index;
    }

    /**
     * A handle built without an index matches only elements that carry no index.
     */
    static FragmentHandle find(String kind, Class<?> type, Class<?> owner) {
        return find(kind, type, owner, null);
    }

    static FragmentHandle find(String kind, Class<?> type, Class<?> owner, Integer index) {
        return new FragmentHandle(kind, type.getName(), owner == null ? null : owner.getName(), index);
    }

    /**
     * View elements are built with no owner class.
     */
    static FragmentHandle create(Class<? extends View> type, String kind, Integer index) {
        return find(kind, type, null, index);
    }

    // a path element matches by class, and by index when it names one
    boolean matches(JSONObject element) {
        if (element == null || !className.equals(element.optString(CLASS))) {
            return false;
        }
        // An element without an index matches any handle of its class, while one with an index
        // needs an equal handle index. Example: an element of class X with index 2 matches X[2]
        // but neither X nor X[3]. The index is unboxed here, so the null check must come first.
        return !element.has(INDEX) || index != null && index == element.optInt(INDEX);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves out a null kind, owner or index, so absent values never appear as keys.
        json.putOpt(KIND, kind);
        json.put(CLASS, className);
        json.putOpt(OWNER, ownerName);
        json.putOpt(INDEX, index);
        return json;
    }

    static Object serialize(List<FragmentHandle> path) throws JSONException {
        JSONArray json = new JSONArray();
        for (FragmentHandle handle : path) {
            json.put(handle.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        // Example: class X with index 2 prints X[2]; without an index, just X.
        return className + (index == null ? "" : "[" + index + "]");
    }
}
