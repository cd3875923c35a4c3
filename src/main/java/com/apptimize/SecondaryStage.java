/*
 * Tracks one active node in a single slot that each visit overwrites, and isActive compares by
 * identity, so null is never active. Set the primary stage, context and filter before visiting an
 * experiment or setting, because those visits use them.
 */
package com.apptimize;

/**
 * The gate: decides whether the node visited last is active for this user.
 */
class SecondaryStage implements FilterContext {
    private PrimaryStage primary;
    private ContextHolder context;
    private KeySetPredicate filter;
    /**
     * Only the node from the latest visit can be active. A visit whose checks fail clears the slot
     * to null.
     */
    private Object active;

    void setPrimary(PrimaryStage primary) {
        this.primary = primary;
    }

    void setContext(ContextHolder context) {
        this.context = context;
    }

    void setFilter(KeySetPredicate filter) {
        this.filter = filter;
    }

    boolean isActive(Object node) {
        return node != null && node == active;
    }

    /**
     * A variant is active when its targeting holds and it is forced, or, with nothing forced, the user is allocated to it.
     */
    @Override
    public void visit(EventInfo experiment) {
        boolean chosen = filter.isForcing() ? filter.accepts(experiment.getId()) : primary.picked();
        active = context.matched() && chosen ? experiment : null;
    }

    @Override
    public void visit(InstantUpdateRecord update) {
        // Instant updates become active without consulting the context or the filter.
        active = update;
    }

    @Override
    public void visit(CustomEvent setting) {
        active = context.matched() ? setting : null;
    }
}
