/*
 * A visitor that records, for each visited node, whether all of that node's conditions hold for
 * the one stored context. An InstantUpdateRecord always matches.
 */
package com.apptimize;

/**
 * Evaluates the targeting of each visited node against the context of one evaluation run.
 */
class ContextHolder implements FilterContext {
    private final EvaluationContext context;
    /**
     * Every visit overwrites this, and it is false before the first visit, so read matched() right
     * after the visit of interest.
     */
    private boolean matched;

    ContextHolder(EvaluationContext context) {
        this.context = context;
    }

    EvaluationContext getContext() {
        return context;
    }

    /**
     * Whether the targeting of the node visited last holds.
     */
    boolean matched() {
        return matched;
    }

    @Override
    public void visit(EventInfo experiment) {
        matched = ConfigStateManager.allMatch(experiment.getConditions(), context);
    }

    @Override
    public void visit(InstantUpdateRecord update) {
        matched = true;
    }

    @Override
    public void visit(CustomEvent setting) {
        matched = ConfigStateManager.allMatch(setting.getConditions(), context);
    }
}
