package com.apptimize;

/**
 * Re-evaluates the experiments when the stored data has expired and auto refresh is on.
 */
class AutoRefreshTask extends BaseRunnable {
    final ExperimentManager2 manager;
    final boolean expired;

    AutoRefreshTask(ExperimentManager2 manager, boolean expired) {
        this.manager = manager;
        this.expired = expired;
    }

    @Override
    public void run() {
        if (expired && manager.autoRefresh && !manager.stopped.get()) {
            manager.refetch();
        }
    }
}
