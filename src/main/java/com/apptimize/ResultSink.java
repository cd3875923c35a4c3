/*
 * A FilterContext visitor that logs an info line for each forced experiment that the gate reports
 * inactive, including whether targeting matched.
 */
package com.apptimize;

/**
 * Reports forced tests that the evaluation could not make active.
 */
class ResultSink implements FilterContext {
    private ContextHolder context;
    private KeySetPredicate filter;
    private SecondaryStage gate;

    void setContext(ContextHolder context) {
        this.context = context;
    }

    void setFilter(KeySetPredicate filter) {
        this.filter = filter;
    }

    void setGate(SecondaryStage gate) {
        this.gate = gate;
    }

    @Override
    public void visit(EventInfo experiment) {
        // The context, filter and gate must be set before visit runs. The checks short-circuit, so
        // the gate is asked only about accepted ids while forcing is on.
        if (filter.isForcing() && filter.accepts(experiment.getId()) && !gate.isActive(experiment)) {
            Log2.info(ConfigStateManager.logTag, "Forced test " + experiment.getId() + " not active, targeting matched: " + context.matched());
        }
    }
}
