/*
 * The completion callback of a refresh batch, holding the ExperimentController and whether the
 * refresh suspended processing.
 */
package com.apptimize;

/**
 * Completion of a refresh. Without any result the session is queued without a config version;
 * after a failure a later refresh is allowed again.
 */
class RefreshTask extends BatchCallback {
    final ExperimentController manager;
    final boolean suspend;

    RefreshTask(ExperimentController manager, boolean suspend) {
        this.manager = manager;
        this.suspend = suspend;
    }

    @Override
    public void proceed() {
        // A session is started here only when the controller has no fetch result yet; it is
        // started with true and the current metrics snapshot.
        if (manager.getFetchResult() == null) {
            manager.startSession(true, manager.metricsStore.snapshot());
        }
    }

    @Override
    public void onFailure() {
        manager.needsRefresh.set(true);
        // When suspend is true, notifyExperimentsProcessed is still called on the controller even
        // though the refresh failed.
        if (suspend) {
            manager.notifyExperimentsProcessed();
        }
    }
}
