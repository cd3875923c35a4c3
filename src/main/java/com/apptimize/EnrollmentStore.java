/*
 * update rebuilds the enrollment times from each fetch result's active keys and prunes
 * participations to those same keys. Every method locks on the store.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers when the user was enrolled in each test and in which variant the user took part.
 */
final class EnrollmentStore {
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Map<Long, Integer> participations = new HashMap<>();

    synchronized void update(FetchResult result) {
        if (result == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Map<Long, Long> times = new HashMap<>();
        for (Long id : result.getActiveKeys()) {
            Long since = enrollmentTimes.get(id);
            // Example: an id seen for the first time gets now, while an id already known keeps its
            // earlier time.
            times.put(id, since != null ? since : now);
        }
        enrollmentTimes.clear();
        enrollmentTimes.putAll(times);
        // Ids that are no longer active lose their participation too, so joining again later
        // counts as new.
        participations.keySet().retainAll(times.keySet());
    }

    synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<>(enrollmentTimes);
    }

    synchronized boolean hasParticipated(Long id) {
        return participations.containsKey(id);
    }

    /**
     * @return true when this is the user's first participation in this variant of the test
     */
    synchronized boolean recordParticipation(long id, int variantId) {
        Integer previous = participations.put(id, variantId);
        // Example: (5, 2) gives true, then (5, 2) again gives false, then (5, 3) gives true.
        return previous == null || previous != variantId;
    }
}
