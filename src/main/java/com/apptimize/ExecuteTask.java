/*
 * Runnable that carries the arguments of one local-experiments request. When the task queue runs
 * it, it hands them all to ExperimentController.processLocalExperiments, which does nothing once
 * the controller has stopped.
 */
package com.apptimize;

class ExecuteTask extends BaseRunnable {
    final ExperimentController manager;
    final ExperimentData data;
    final String hash;
    final String salt;
    final boolean refreshFlags;
    final BatchCallback callback;

    ExecuteTask(ExperimentController manager, ExperimentData data, String hash, String salt, boolean refreshFlags, BatchCallback callback) {
        this.manager = manager;
        this.data = data;
        this.hash = hash;
        this.salt = salt;
        this.refreshFlags = refreshFlags;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.processLocalExperiments(data, hash, salt, refreshFlags, callback);
    }
}
