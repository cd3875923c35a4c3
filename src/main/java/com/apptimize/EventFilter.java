/*
 * Passes experiment data nodes through a chain. Each visit overload asks the subclass's accept for
 * that node type. Only an accepted node goes to every added stage, in insertion order, and then to
 * the final context. The returned boolean tells the caller whether the node was accepted.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Visitor of ExperimentData: a node it accepts goes through the added stages in order, then to the context.
 */
abstract class EventFilter {
    private final FilterContext context;
    private final List<FilterContext> stages = new ArrayList<FilterContext>();

    EventFilter(FilterContext context) {
        this.context = context;
    }

    /**
     * Returns this so calls can be chained; a stage added twice is visited twice.
     */
    EventFilter add(FilterContext stage) {
        stages.add(stage);
        return this;
    }

    abstract boolean accept(EventInfo experiment);

    abstract boolean accept(InstantUpdateRecord update);

    abstract boolean accept(CustomEvent setting);

    final boolean visit(EventInfo experiment) {
        // A rejected node reaches neither the stages nor the context.
        if (!accept(experiment)) {
            return false;
        }
        for (FilterContext stage : stages) {
            stage.visit(experiment);
        }
        context.visit(experiment);
        return true;
    }

    final boolean visit(InstantUpdateRecord update) {
        if (!accept(update)) {
            return false;
        }
        for (FilterContext stage : stages) {
            stage.visit(update);
        }
        context.visit(update);
        return true;
    }

    final boolean visit(CustomEvent setting) {
        if (!accept(setting)) {
            return false;
        }
        for (FilterContext stage : stages) {
            stage.visit(setting);
        }
        context.visit(setting);
        return true;
    }
}
