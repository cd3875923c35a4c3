/*
 * Filters test ids against a fixed set: accepts passes every id when the set is empty, and
 * otherwise only the listed ids.
 */
package com.apptimize;

import java.util.Set;

/**
 * The test ids an evaluation is forced to; an empty set forces nothing.
 */
class KeySetPredicate implements FilterContext {
    private final Set<Long> ids;

    KeySetPredicate(Set<Long> ids) {
        this.ids = ids;
    }

    boolean isForcing() {
        return !ids.isEmpty();
    }

    boolean accepts(long id) {
        return ids.isEmpty() || ids.contains(id);
    }
}
