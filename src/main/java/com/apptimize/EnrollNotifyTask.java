/*
 * Runnable that hands an enrollment record and listener to the experiment controller for
 * notification. The call runs while holding this task's own monitor, so it is serialized only
 * against other code that locks the same task instance.
 */
package com.apptimize;

class EnrollNotifyTask extends BaseRunnable {

    final ExperimentRecord variant;

    final ExperimentController manager;

    final Apptimize.OnTestEnrollmentChangedListener listener;

    EnrollNotifyTask(ExperimentController controller, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, ExperimentRecord record) {
        manager = controller;
        listener = enrollmentListener;
        variant = record;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyEnrolledListener(listener, variant);
        }
    }
}
