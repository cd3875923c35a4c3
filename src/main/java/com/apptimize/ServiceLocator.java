/*
 * Stores the result of ConfigStateManager.allMatch for each named rule list and then publishes the
 * whole result map at once.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the flag definitions of the data and keeps the results as name → Boolean.
 */
class ServiceLocator {
    /**
     * This field is volatile and is only ever replaced by a new unmodifiable map. Readers
     * therefore see either the old map or the new one, and names missing from the latest
     * definitions drop out.
     */
    private volatile Map<String, Boolean> flags = Collections.emptyMap();

    void record(Map<String, List<TargetingRule>> definitions, EvaluationContext context) {
        Map<String, Boolean> results = new HashMap<String, Boolean>();
        for (Map.Entry<String, List<TargetingRule>> definition : definitions.entrySet()) {
            results.put(definition.getKey(), ConfigStateManager.allMatch(definition.getValue(), context));
        }
        flags = Collections.unmodifiableMap(results);
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }
}
