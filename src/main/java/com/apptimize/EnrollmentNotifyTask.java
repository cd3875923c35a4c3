/*
 * Emits a trace message, then passes the stored test info to the listener's onEnrolledInTest, so
 * the callback runs on whichever thread runs this task.
 */
package com.apptimize;

class EnrollmentNotifyTask extends BaseRunnable {

    final ExperimentController manager;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final ApptimizeTestInfo testInfo;
    private static final String traceMessage = "";

    EnrollmentNotifyTask(ExperimentController controller, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, ApptimizeTestInfo info) {
        manager = controller;
        listener = enrollmentListener;
        testInfo = info;
    }

    @Override
    public void run() {
        ApptimizeRuntime.trace(traceMessage);
        listener.onEnrolledInTest(testInfo);
    }
}
