/*
 * A task that calls the controller's saveIdentity on whatever thread runs it.
 */
package com.apptimize;

/**
 * Stores the current identity in the saved state once a session has started.
 */
class PostRefreshTask extends BaseRunnable {
    final ExperimentController manager;

    PostRefreshTask(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.saveIdentity();
    }
}
