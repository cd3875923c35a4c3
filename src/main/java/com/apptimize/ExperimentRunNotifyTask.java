package com.apptimize;

class ExperimentRunNotifyTask extends BaseRunnable {

    final ExperimentController manager;
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final Long variantId;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentController em, Apptimize.OnExperimentRunListener or, Apptimize.OnTestRunListener otr, Long variantId, boolean firstRun) {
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
