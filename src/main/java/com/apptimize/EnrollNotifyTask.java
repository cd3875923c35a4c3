package com.apptimize;

class EnrollNotifyTask extends BaseRunnable {

    final ExperimentRecord variant;

    final ExperimentController manager;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    EnrollNotifyTask(ExperimentController m, Apptimize.OnTestEnrollmentChangedListener l, ExperimentRecord v) {
        manager = m;
        listener = l;
        variant = v;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyEnrolledListener(listener, variant);
        }
    }
}
