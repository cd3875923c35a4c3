package com.apptimize;

/**
 * Stores the current identity in the saved state once a session has started.
 */
class PostRefreshTask extends BaseRunnable {
    final ExperimentManager2 manager;

    PostRefreshTask(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.saveIdentity();
    }
}
