package com.apptimize;

/**
 * Background task that asks the experiment manager to upload now, and does nothing when no manager
 * is returned.
 */
class UploadNowTask extends BaseRunnable {
    final DispatchRunnable dispatcher;

    UploadNowTask(DispatchRunnable dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        ExperimentController manager = Apptimize.getExperimentManager();
        if (manager != null) {
            manager.uploadNow();
        }
    }
}
