package com.apptimize;

class UnenrollNotifyTask extends BaseRunnable {

    final ExperimentRecord variant;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final Apptimize.UnenrollmentReason reason;

    final ExperimentController manager;

    UnenrollNotifyTask(ExperimentController m, Apptimize.OnTestEnrollmentChangedListener l, ExperimentRecord v, Apptimize.UnenrollmentReason r) {
        manager = m;
        listener = l;
        variant = v;
        reason = r;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyUnenrolledListener(listener, variant, reason);
        }
    }
}
