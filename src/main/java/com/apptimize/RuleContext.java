/*
 * A FilterContext visitor that gathers keys into one set. For each experiment whose id the filter
 * accepts, it proceeds only while the context has matched and the experiment has conditions. It
 * then asks each TargetingRule for its keys under the current context.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the group-list keys of the targeting of the experiments that pass the id filter and their targeting.
 */
class RuleContext implements FilterContext {
    /**
     * Never cleared here, so one instance gathers the union over every experiment visited, with
     * duplicates collapsed; getKeys returns this live set.
     */
    private final Set<String> keys = new HashSet<String>();
    private KeySetPredicate filter;
    private ContextHolder context;

    void setFilter(KeySetPredicate filter) {
        this.filter = filter;
    }

    void setContext(ContextHolder context) {
        this.context = context;
    }

    Set<String> getKeys() {
        return keys;
    }

    @Override
    public void visit(EventInfo experiment) {
        if (!filter.accepts(experiment.getId()) || !context.matched() || experiment.getConditions() == null) {
            return;
        }
        for (TargetingRule rule : experiment.getConditions()) {
            keys.addAll(rule.getKeys(context.getContext()));
        }
    }
}
