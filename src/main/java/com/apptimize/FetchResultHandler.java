/*
 * Wraps the caller's callback and adds work only on the success path.
 */
package com.apptimize;

/**
 * Completes a fetch: starts sending the data logged up to the request, then continues the caller's callback.
 */
class FetchResultHandler extends BatchCallback {
    final ExperimentController manager;
    final ConfigSnapshot stats;
    final BatchCallback batch;

    FetchResultHandler(ExperimentController manager, ConfigSnapshot stats, BatchCallback batch) {
        this.manager = manager;
        this.stats = stats;
        this.batch = batch;
    }

    @Override
    public void proceed() {
        // Sending starts before the caller continues; a failure skips this step and only passes
        // the failure on.
        manager.onFetchCompleted(stats);
        batch.proceed();
    }

    @Override
    public void onFailure() {
        batch.onFailure();
    }
}
