/*
 * On proceed, logs the reason and tells the controller that experiments were processed; on
 * failure, it flags the controller for a refresh instead.
 */
package com.apptimize;

class MetadataChangeTask extends BatchCallback {
    final ExperimentController manager;
    final String reason;

    MetadataChangeTask(ExperimentController manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    void proceed() {
        Log2.debug(ExperimentController.TAG, reason);
        manager.notifyExperimentsProcessed();
    }

    @Override
    void onFailure() {
        manager.needsRefresh.set(true);
    }
}
