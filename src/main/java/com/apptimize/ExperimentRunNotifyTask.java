/*
 * Carries the listeners, variant id and first-run flag captured for one experiment run, and passes
 * them to the controller's dispatchExperimentRun when run.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends BaseRunnable {

    final ExperimentController manager;
    /**
     * These fields keep the listener references given at construction, so a later change to the
     * listeners elsewhere does not affect this dispatch.
     */
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    /**
     * A boxed Long, so it may be null; it is passed on unchanged.
     */
    final Long variantId;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentController manager, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener, Long variantId, boolean firstRun) {
        this.manager = manager;
        this.onExperimentRunListenerCopy = experimentRunListener;
        this.onTestRunListenerCopy = testRunListener;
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
