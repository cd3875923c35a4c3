package com.apptimize;

class EnrollmentNotifyTask extends BaseRunnable {

    final ExperimentController manager;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final ApptimizeTestInfo testInfo;
    private static final String traceMessage = "";

    EnrollmentNotifyTask(ExperimentController em, Apptimize.OnTestEnrollmentChangedListener oe, ApptimizeTestInfo ti) {
        manager = em;
        listener = oe;
        testInfo = ti;
    }

    @Override
    public void run() {
        ApptimizeRuntime.trace(traceMessage);
        listener.onEnrolledInTest(testInfo);
    }
}
