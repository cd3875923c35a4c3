package com.apptimize;

class UploadNowTask extends BaseRunnable {
    final DispatchRunnable outer;

    UploadNowTask(DispatchRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ExperimentController manager = Apptimize.getExperimentManager();
        if (manager != null) {
            manager.uploadNow();
        }
    }
}
