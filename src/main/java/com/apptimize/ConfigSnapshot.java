package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One numbered batch of metrics: the entries of the enrolled tests by test id, the entries of
 * tests that left but still have data to upload, and the batch id (-1 when unnumbered).
 */
class ConfigSnapshot {
    private final Map<Long, TestEntry> eventLog;
    private final List<TestEntry> tests;
    private final long id;

    ConfigSnapshot() {
        this(new HashMap<Long, TestEntry>(), new ArrayList<TestEntry>(), 0L);
    }

    ConfigSnapshot(Map<Long, TestEntry> eventLog, List<TestEntry> tests, long id) {
        this.eventLog = Collections.unmodifiableMap(new HashMap<Long, TestEntry>(eventLog));
        this.tests = Collections.unmodifiableList(new ArrayList<TestEntry>(tests));
        this.id = id;
    }

    long getId() {
        return id;
    }

    Map<Long, TestEntry> getEventLog() {
        return eventLog;
    }

    List<TestEntry> getTests() {
        return tests;
    }

    JSONObject toJson() throws JSONException {
        JSONObject log = new JSONObject();
        for (Map.Entry<Long, TestEntry> entry : eventLog.entrySet()) {
            log.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray list = new JSONArray();
        for (TestEntry test : tests) {
            list.put(test.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("eventLog", log);
        json.put("tests", list);
        return json;
    }

    static ConfigSnapshot fromJson(JSONObject json, AppContext context) throws JSONException {
        Map<Long, TestEntry> eventLog = new HashMap<Long, TestEntry>();
        JSONObject log = json.getJSONObject("eventLog");
        for (Iterator<String> keys = log.keys(); keys.hasNext(); ) {
            String key = keys.next();
            eventLog.put(Long.valueOf(key), TestEntry.fromJson(log.getJSONObject(key)));
        }
        List<TestEntry> tests = new ArrayList<TestEntry>();
        JSONArray list = json.getJSONArray("tests");
        for (int i = 0; i < list.length(); i++) {
            tests.add(TestEntry.fromJson(list.getJSONObject(i)));
        }
        return new ConfigSnapshot(eventLog, tests, json.getLong("id"));
    }
}
