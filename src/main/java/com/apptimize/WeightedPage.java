/*
 * Immutable page-and-weight pair, built in bulk from a JSON array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weighted entry of an ExperimentSnapshot.
 */
public final class WeightedPage {
    // JSON keys; hidden (empty) like every string of the tree
    private static final String PAGE = "";
    private static final String WEIGHT = "";

    private final String page;
    private final double weight;

    WeightedPage(String page, double weight) {
        this.page = page;
        this.weight = weight;
    }

    static List<WeightedPage> fromJsonArray(JSONArray array) throws JSONException {
        List<WeightedPage> pages = new ArrayList<>();
        // An empty array gives an empty list; every entry must be an object with both fields, or a
        // JSONException aborts the whole parse.
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            pages.add(new WeightedPage(entry.getString(PAGE), entry.getDouble(WEIGHT)));
        }
        return pages;
    }
}
