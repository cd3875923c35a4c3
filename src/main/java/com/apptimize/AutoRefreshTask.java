/*
 * The expired flag is fixed when the task is built; at run time a refetch happens only if it is
 * set, auto refresh is on and the controller has not been stopped.
 */
package com.apptimize;

/**
 * Re-evaluates the experiments when the stored data has expired and auto refresh is on.
 */
class AutoRefreshTask extends BaseRunnable {
    final ExperimentController manager;
    final boolean expired;

    AutoRefreshTask(ExperimentController manager, boolean expired) {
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
