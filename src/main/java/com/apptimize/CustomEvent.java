/*
 * fromJson builds an entry from JSON, and the two evaluation methods then split its event types by
 * context. When all conditions match per ConfigStateManager.allMatch, getNewEvents returns the
 * type names and getOldEvents returns an empty array; otherwise it is the reverse. So for any one
 * context, each type appears in exactly one of the two arrays.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session settings of the data under targeting: allowed event types, filter endpoints and group URL templates.
 */
class CustomEvent implements JsonEventSource {
    private final Long timestamp;
    private final List<TargetingRule> conditions;
    private final Set<EventType> eventTypes;
    private final List<String> filterEndpoints;
    private final Map<String, String> urlTemplates;

    CustomEvent(Long timestamp, List<TargetingRule> conditions, Set<EventType> eventTypes, List<String> filterEndpoints, Map<String, String> urlTemplates) {
        this.timestamp = timestamp;
        this.conditions = conditions;
        this.eventTypes = eventTypes;
        this.filterEndpoints = filterEndpoints;
        this.urlTemplates = urlTemplates;
    }

    List<TargetingRule> getConditions() {
        return conditions;
    }

    Set<EventType> getEventTypes() {
        return eventTypes;
    }

    List<String> getFilterEndpoints() {
        return filterEndpoints;
    }

    Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * The event types this entry would not allow for the context.
     */
    @Override
    public JSONArray getOldEvents(EvaluationContext context) {
        return ConfigStateManager.allMatch(conditions, context) ? new JSONArray() : typeNames();
    }

    /**
     * The event types this entry allows for the context.
     */
    @Override
    public JSONArray getNewEvents(EvaluationContext context) {
        return ConfigStateManager.allMatch(conditions, context) ? typeNames() : new JSONArray();
    }

    /**
     * Uses each enum constant's name(). The order follows the set, which fromJson fills as an
     * unordered HashSet.
     */
    private JSONArray typeNames() {
        JSONArray names = new JSONArray();
        for (EventType type : eventTypes) {
            names.put(type.name());
        }
        return names;
    }

    static CustomEvent fromJson(JSONObject json, AppContext context) {
        Set<EventType> types = new HashSet<EventType>();
        JSONArray array = json.optJSONArray(ExperimentData.EVENT_TYPES);
        // A missing array yields no types.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // Text that names no EventType constant is logged and skipped, so one bad entry
                // does not drop the rest.
                types.add(EventType.valueOf(array.optString(i)));
            } catch (IllegalArgumentException e) {
                Log2.info(ConfigManager.TAG, array.optString(i));
            }
        }
        Map<String, String> templates = new HashMap<String, String>();
        JSONObject map = json.optJSONObject(ExperimentData.URL_TEMPLATES);
        // A missing object gives an empty map; otherwise every key is copied with its optString
        // value.
        for (Iterator<String> keys = map != null ? map.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            templates.put(key, map.optString(key));
        }
        // isNull is true for a missing key as well as for JSON null, so both give a null
        // timestamp. A value that cannot be read as a number gives 0.
        Long time = json.isNull(ExperimentData.TIMESTAMP) ? null : Long.valueOf(json.optLong(ExperimentData.TIMESTAMP));
        // The shared helpers parse the conditions and filter endpoints from their arrays.
        return new CustomEvent(time, ExperimentRule.parseConditions(json.optJSONArray(ExperimentData.CONDITIONS), context),
                types, ExperimentData.strings(json.optJSONArray(ExperimentData.FILTER_ENDPOINTS)), templates);
    }
}
