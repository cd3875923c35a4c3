/*
 * Runs a ResultsNotifyTask on the current thread and hands it this batch, which carries the owner
 * and a snapshot that may be null.
 */
package com.apptimize;

/**
 * Hands a new snapshot to the result listeners of its owner.
 */
class ResultsBatch extends BaseRunnable {
    final ConfigStateManager owner;
    final ConfigSnapshot snapshot;

    ResultsBatch(ConfigStateManager owner, ConfigSnapshot snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        new ResultsNotifyTask(this).run();
    }
}
