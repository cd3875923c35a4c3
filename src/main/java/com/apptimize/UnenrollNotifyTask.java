/*
 * Runnable that asks the experiment controller to notify a listener that a record was unenrolled,
 * passing the reason along. Like EnrollNotifyTask, the call runs while holding this task's own
 * monitor.
 */
package com.apptimize;

class UnenrollNotifyTask extends BaseRunnable {

    final ExperimentRecord variant;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final Apptimize.UnenrollmentReason reason;

    final ExperimentController manager;

    UnenrollNotifyTask(ExperimentController manager, Apptimize.OnTestEnrollmentChangedListener listener, ExperimentRecord variant, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyUnenrolledListener(listener, variant, reason);
        }
    }
}
