package com.apptimize;

/**
 * Hands a new snapshot to the result listeners of its owner.
 */
class ResultsBatch extends BaseRunnable {
    final ConfigStateManager owner;
    final ConfigSnapshot newResultsV3;

    ResultsBatch(ConfigStateManager owner, ConfigSnapshot newResultsV3) {
        this.owner = owner;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        new ResultsNotifyTask(this).run();
    }
}
