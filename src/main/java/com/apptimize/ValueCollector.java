/*
 * Accumulates over repeated add calls and is read with getResults.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers the session settings of the active settings nodes of one evaluation.
 */
class ValueCollector {
    private final Map<String, String> urlTemplates = new HashMap<String, String>();
    private final Set<EventType> eventTypes = new HashSet<EventType>();
    private final List<String> filterEndpoints = new ArrayList<String>();

    private ValueCollector() {
    }

    static ValueCollector create() {
        return new ValueCollector();
    }

    void add(CustomEvent setting) {
        // Later settings replace earlier templates that have the same key.
        urlTemplates.putAll(setting.getUrlTemplates());
        eventTypes.addAll(setting.getEventTypes());
        // Endpoints keep their first-seen order without duplicates: [a, b] followed by [b, c]
        // gives [a, b, c].
        for (String endpoint : setting.getFilterEndpoints()) {
            if (!filterEndpoints.contains(endpoint)) {
                filterEndpoints.add(endpoint);
            }
        }
    }

    Settings getResults() {
        // Passes the collector's own collections to the Settings constructor.
        return new Settings(urlTemplates, eventTypes, filterEndpoints);
    }
}
