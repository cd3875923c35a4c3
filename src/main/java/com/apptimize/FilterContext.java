/*
 * Every visit defaults to doing nothing, so a step overrides only the node kinds it needs.
 */
package com.apptimize;

/**
 * A step of an ExperimentData walk; each node an EventFilter lets through is offered to it.
 */
interface FilterContext {
    default void visit(EventInfo experiment) {
    }

    default void visit(InstantUpdateRecord update) {
    }

    default void visit(CustomEvent setting) {
    }
}
