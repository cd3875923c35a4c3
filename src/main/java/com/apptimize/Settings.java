/*
 * An immutable bundle of URL templates, allowed event types and filter endpoints, whose getters
 * return read-only views.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Settings {
    private final Map<String, String> urlTemplates;
    private final Set<EventType> allowedEventTypes;
    private final List<String> filterEndpoints;

    /**
     * The arguments are wrapped, not copied, so later changes to the passed map, set or list show
     * through these views. A null argument throws NullPointerException.
     */
    Settings(Map<String, String> urlTemplates, Set<EventType> allowedEventTypes, List<String> filterEndpoints) {
        this.urlTemplates = Collections.unmodifiableMap(urlTemplates);
        this.allowedEventTypes = Collections.unmodifiableSet(allowedEventTypes);
        this.filterEndpoints = Collections.unmodifiableList(filterEndpoints);
    }

    Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }

    Set<EventType> getAllowedEventTypes() {
        return allowedEventTypes;
    }

    List<String> getFilterEndpoints() {
        return filterEndpoints;
    }
}
