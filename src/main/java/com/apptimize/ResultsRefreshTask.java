/*
 * Runs a ResultsBatch for the manager at once on the current thread, passing a null snapshot.
 */
package com.apptimize;

/**
 * Runs the result listeners again on the current result, without a new snapshot.
 */
class ResultsRefreshTask extends BaseRunnable {
    private final ConfigStateManager manager;

    ResultsRefreshTask(ConfigStateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        new ResultsBatch(manager, null).run();
    }
}
