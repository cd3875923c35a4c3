/*
 * Defers one notification: when run, it calls the listener's onTestRun with the stored test info
 * and first-run flag. The controller is only held as a field.
 */
package com.apptimize;

class TestRunTask extends BaseRunnable {
    final ExperimentController manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunTask(ExperimentController manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
