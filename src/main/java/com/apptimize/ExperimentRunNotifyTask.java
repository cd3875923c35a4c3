package com.apptimize;

class ExperimentRunNotifyTask extends BaseRunnable {

    final ExperimentManager2 manager;
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final Long variantId;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager2 em, Apptimize.OnExperimentRunListener or, Apptimize.OnTestRunListener otr, Long variantId, boolean firstRun) {
        manager = em;
        this.onExperimentRunListenerCopy = or;
        this.onTestRunListenerCopy = otr;
        this.variantId = variantId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        synchronized(this) {
            this.manager.dispatchExperimentRun(this.onExperimentRunListenerCopy, this.onTestRunListenerCopy, this.variantId, this.firstRun);
        }
    }
}
