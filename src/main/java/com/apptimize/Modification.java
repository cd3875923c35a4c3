/*
 * Holds one write task that a node state hands back so it can be run.
 */
package com.apptimize;

/**
 * A one-time write that is queued each time a node's state is applied.
 */
final class Modification {
    private final BaseRunnable action;

    Modification(BaseRunnable action) {
        this.action = action;
    }

    BaseRunnable getAction() {
        return action;
    }
}
