/*
 * Immutable pair of a trigger string and the runnable that runs when that trigger fires.
 */
package com.apptimize;

/**
 * An action that runs when its trigger (start or end of the node's screen) fires.
 */
final class ActionEntry {
    private final String trigger;
    private final BaseRunnable action;

    ActionEntry(String trigger, BaseRunnable action) {
        this.trigger = trigger;
        this.action = action;
    }

    String getTrigger() {
        return trigger;
    }

    BaseRunnable getAction() {
        return action;
    }
}
