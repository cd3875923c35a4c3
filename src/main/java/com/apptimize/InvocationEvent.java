/*
 * Holds the target and arguments of one hooked call; only the target is read back here.
 */
package com.apptimize;

/**
 * A hooked method was invoked on the target.
 */
final class InvocationEvent {
    private final Object target;
    private final Object[] args;

    InvocationEvent(Object target, Object[] args) {
        this.target = target;
        this.args = args;
    }

    Object getTarget() {
        return target;
    }
}
