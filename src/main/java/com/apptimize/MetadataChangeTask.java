package com.apptimize;

class MetadataChangeTask extends BatchCallback {
    final ExperimentManager2 manager;
    final String reason;

    MetadataChangeTask(ExperimentManager2 manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    void proceed() {
        Log2.debug(ExperimentManager2.TAG, reason);
        manager.notifyExperimentsProcessed();
    }

    @Override
    void onFailure() {
        manager.needsRefresh.set(true);
    }
}
