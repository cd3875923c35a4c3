/*
 * Runnable that sends one experiment-run notification: run passes the record's test name and
 * variant name, plus the firstRun flag, to the listener on whatever thread executes it.
 */
package com.apptimize;

class ExperimentRunTask extends BaseRunnable {
    final ExperimentController manager;
    final Apptimize.OnExperimentRunListener listener;
    final ExperimentRecord record;
    final boolean firstRun;

    ExperimentRunTask(ExperimentController manager, Apptimize.OnExperimentRunListener listener, ExperimentRecord record, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.record = record;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(record.getTestName(), record.getVariantName(), firstRun);
    }
}
