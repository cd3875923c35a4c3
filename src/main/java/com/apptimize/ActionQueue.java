/*
 * Forwards each action to ActivityScheduler.post, which wraps it for the main-thread handler; this
 * class keeps no queue of its own.
 */
package com.apptimize;

/**
 * Runs visual actions in order on the activity scheduler.
 */
final class ActionQueue {
    private final ActivityScheduler scheduler;

    ActionQueue(ActivityScheduler scheduler) {
        this.scheduler = scheduler;
    }

    void enqueue(BaseRunnable action) {
        scheduler.post(action);
    }
}
