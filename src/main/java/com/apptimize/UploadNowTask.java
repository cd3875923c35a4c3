package com.apptimize;

class UploadNowTask extends BaseRunnable {
    final DispatchRunnable outer;

    UploadNowTask(DispatchRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.getExperimentManager();
        if (manager != null) {
            manager.uploadNow();
        }
    }
}
