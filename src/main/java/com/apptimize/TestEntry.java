/*
 * Stores an id, an optional name, a ran flag and two metric maps, and converts them to and from
 * JSON. toJson and fromJson must agree on the keys id, name, ran, sums and values. addValue
 * accumulates into sums, while setValue overwrites entries in values.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics of one enrolled test: running sums and latest values per metric name.
 */
class TestEntry {
    final Info info;
    final Metrics tracker;
    private boolean ran;

    TestEntry(long id, String name) {
        this.info = new Info(id, name);
        this.tracker = new Metrics();
    }

    /**
     * Takes the entry out of its not-yet-run state: the test has run at least once.
     */
    void remove() {
        ran = true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", info.getId());
        // putOpt skips a null name, and fromJson's optString with a null default restores it as
        // null.
        json.putOpt("name", info.getName());
        json.put("ran", ran);
        json.put("sums", new JSONObject(tracker.sums));
        json.put("values", new JSONObject(tracker.values));
        return json;
    }

    static TestEntry fromJson(JSONObject json) throws JSONException {
        TestEntry entry = new TestEntry(json.getLong("id"), json.optString("name", null));
        // A missing ran key reads as false, but missing sums or values throw JSONException because
        // getJSONObject requires them.
        entry.ran = json.optBoolean("ran");
        readDoubles(json.getJSONObject("sums"), entry.tracker.sums);
        readDoubles(json.getJSONObject("values"), entry.tracker.values);
        return entry;
    }

    private static void readDoubles(JSONObject json, Map<String, Double> into) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getDouble also accepts numeric strings. One non-numeric entry aborts the whole parse
            // with a JSONException.
            into.put(key, json.getDouble(key));
        }
    }

    static final class Info {
        private final long id;
        private final String name;

        Info(long id, String name) {
            this.id = id;
            this.name = name;
        }

        long getId() {
            return id;
        }

        String getName() {
            return name;
        }
    }

    static final class Metrics {
        final Map<String, Double> sums = new HashMap<String, Double>();
        final Map<String, Double> values = new HashMap<String, Double>();

        void addValue(String name, double value) {
            Double sum = sums.get(name);
            // The first add starts the sum at the value. For example, adding 2.5 and then 1.5
            // leaves 4.0.
            sums.put(name, sum == null ? value : sum + value);
        }

        void setValue(String name, double value) {
            values.put(name, value);
        }
    }
}
