/*
 * Combines two FilterContext visitors into one; nesting CompositeSteps chains more than two.
 */
package com.apptimize;

/**
 * Offers every node to two steps in turn.
 */
class CompositeStep implements FilterContext {
    private final FilterContext first;
    private final FilterContext second;

    CompositeStep(FilterContext first, FilterContext second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(EventInfo experiment) {
        // Order is fixed: first sees each node before second does, for every node kind.
        first.visit(experiment);
        second.visit(experiment);
    }

    @Override
    public void visit(InstantUpdateRecord update) {
        first.visit(update);
        second.visit(update);
    }

    @Override
    public void visit(CustomEvent setting) {
        first.visit(setting);
        second.visit(setting);
    }
}
