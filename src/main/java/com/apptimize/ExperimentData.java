/*
 * Turns one JSON document of experiment metadata into typed lists and maps, then serves them
 * through getters and a visitor pass. fromJson parses each section with the matching type's
 * fromJson or ExperimentRule.parseConditions, and keeps the original object so it can be written
 * out again later. Every section is optional: an absent array or object becomes an empty
 * collection, except the top-level conditions, which stay null. accept walks experiments, instant
 * updates and settings in that order and reports whether any of them was rejected.
 */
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
 * The parsed experiment metadata, from the server or local mode.
 */
class ExperimentData extends ExperimentPayload {
    // Keys of the server's JSON; hidden (empty) like every string of the tree
    static final String VERSION = "";
    static final String ENDPOINTS = "";
    static final String CONDITIONS = "";
    static final String FLAGS = "";
    static final String EXPERIMENTS = "";
    static final String UPDATES = "";
    static final String SETTINGS = "";
    static final String RULES = "";
    static final String ANY = "";
    static final String ALL = "";
    static final String INFO = "";
    static final String ID = "";
    static final String TEST_ID = "";
    static final String TEST_NAME = "";
    static final String TEST_LABEL = "";
    static final String VARIANT_ID = "";
    static final String VARIANT_NAME = "";
    static final String CYCLE = "";
    static final String START_TIME = "";
    static final String WEIGHT = "";
    static final String VARIABLES = "";
    static final String NAME = "";
    static final String WINNER = "";
    static final String VALUE = "";
    static final String DECLARED = "";
    static final String TYPE = "";
    static final String TIMESTAMP = "";
    static final String EVENT_TYPES = "";
    static final String FILTER_ENDPOINTS = "";
    static final String URL_TEMPLATES = "";

    /**
     * The JSON this instance was parsed from, kept whole so ExperimentState.toJson can store it
     * and ExperimentState.parse can parse it again.
     */
    private final JSONObject source;
    private final int version;
    private final List<String> endpoints;
    private final List<TargetingRule> targetingConditions;
    private final Map<String, List<TargetingRule>> flags;
    private final List<EventInfo> experiments;
    private final List<InstantUpdateRecord> instantUpdates;
    private final List<CustomEvent> settings;
    private final List<ExperimentRule> rules;

    /**
     * Stores the given collections as they are, without copying, so the getters below hand out
     * these same instances.
     */
    ExperimentData(JSONObject source, int version, List<String> endpoints, List<TargetingRule> targetingConditions,
                   Map<String, List<TargetingRule>> flags, List<EventInfo> experiments, List<InstantUpdateRecord> instantUpdates,
                   List<CustomEvent> settings, List<ExperimentRule> rules) {
        this.source = source;
        this.version = version;
        this.endpoints = endpoints;
        this.targetingConditions = targetingConditions;
        this.flags = flags;
        this.experiments = experiments;
        this.instantUpdates = instantUpdates;
        this.settings = settings;
        this.rules = rules;
    }

    static ExperimentData fromJson(JSONObject json, AppContext context) throws JSONException {
        Map<String, List<TargetingRule>> flags = new HashMap<String, List<TargetingRule>>();
        JSONObject flagJson = json.optJSONObject(FLAGS);
        // Each flag name maps to the conditions parsed from its array; a member that is not an
        // array makes getJSONArray throw JSONException, and a missing FLAGS object leaves the map
        // empty.
        for (Iterator<String> names = flagJson != null ? flagJson.keys() : Collections.<String>emptyIterator(); names.hasNext(); ) {
            String name = names.next();
            flags.put(name, ExperimentRule.parseConditions(flagJson.getJSONArray(name), context));
        }
        List<EventInfo> experiments = new ArrayList<EventInfo>();
        for (JSONObject item : objects(json.optJSONArray(EXPERIMENTS))) {
            experiments.add(EventInfo.fromJson(item, context));
        }
        List<InstantUpdateRecord> updates = new ArrayList<InstantUpdateRecord>();
        for (JSONObject item : objects(json.optJSONArray(UPDATES))) {
            updates.add(InstantUpdateRecord.fromJson(item, context));
        }
        List<CustomEvent> settings = new ArrayList<CustomEvent>();
        for (JSONObject item : objects(json.optJSONArray(SETTINGS))) {
            settings.add(CustomEvent.fromJson(item, context));
        }
        List<ExperimentRule> rules = new ArrayList<ExperimentRule>();
        for (JSONObject item : objects(json.optJSONArray(RULES))) {
            rules.add(ExperimentRule.fromJson(item, context));
        }
        // VERSION falls back to 0 through optInt when it is absent or not numeric, and the
        // conditions list is null when CONDITIONS is absent, because parseConditions returns null
        // for a missing array.
        return new ExperimentData(json, json.optInt(VERSION), strings(json.optJSONArray(ENDPOINTS)),
                ExperimentRule.parseConditions(json.optJSONArray(CONDITIONS), context), flags, experiments, updates, settings, rules);
    }

    /**
     * Collects the objects of an array; a null array gives an empty list, and an element that is
     * not an object makes getJSONObject throw JSONException.
     */
    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /**
     * More lenient than objects: each element is read with optString, so no element makes it
     * throw, and a null array gives an empty list.
     */
    static List<String> strings(JSONArray array) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optString(i));
        }
        return items;
    }

    @Override
    int getVersion() {
        return version;
    }

    @Override
    List<String> getEndpoints() {
        return endpoints;
    }

    JSONObject getSource() {
        return source;
    }

    /**
     * Flag definitions: name → conditions; ServiceLocator evaluates them.
     */
    Map<String, List<TargetingRule>> getFlags() {
        return flags;
    }

    List<TargetingRule> getTargetingConditions() {
        return targetingConditions;
    }

    List<ExperimentRule> getRules() {
        return rules;
    }

    /**
     * Copies the settings into a new list typed by their JsonEventSource supertype, so changes to
     * the returned list don't reach this instance.
     */
    List<JsonEventSource> getEvents() {
        return new ArrayList<JsonEventSource>(settings);
    }

    List<InstantUpdateRecord> getInstantUpdates() {
        return instantUpdates;
    }

    /**
     * Builds a fresh list on each call, with one record per experiment in parse order.
     */
    List<ExperimentRecord> getRecords() {
        List<ExperimentRecord> records = new ArrayList<ExperimentRecord>();
        for (EventInfo experiment : experiments) {
            records.add(experiment.getRecord());
        }
        return records;
    }

    /**
     * Linear search that returns the record of the first experiment with a matching id, or null
     * when none matches.
     */
    ExperimentRecord findRecord(long id) {
        for (EventInfo experiment : experiments) {
            if (experiment.getId() == id) {
                return experiment.getRecord();
            }
        }
        return null;
    }

    /**
     * Offers every node to the filter: experiments, then instant updates, then settings.
     *
     * @return true when the filter rejected a node
     */
    boolean accept(EventFilter filter) {
        // The non-short-circuit |= keeps visiting after a rejection: if only the second of three
        // experiments is rejected, every node is still offered and the result is true. With no
        // nodes at all the result is false.
        boolean rejected = false;
        for (EventInfo experiment : experiments) {
            rejected |= !filter.visit(experiment);
        }
        for (InstantUpdateRecord update : instantUpdates) {
            rejected |= !filter.visit(update);
        }
        for (CustomEvent setting : settings) {
            rejected |= !filter.visit(setting);
        }
        return rejected;
    }
}
