package com.apptimize;

/**
 * Runs the result listeners again on the current result, without a new snapshot.
 */
class ResultsRefreshTask extends BaseRunnable {
    private final ConfigManager2 manager;

    ResultsRefreshTask(ConfigManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        new ResultsBatch(manager, null).run();
    }
}
