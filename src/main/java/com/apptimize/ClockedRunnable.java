/*
 * Wraps another task so that each run first stamps the snapshot's lastRunTime with the clock's
 * current time, then runs the wrapped task.
 */
package com.apptimize;

class ClockedRunnable extends BaseRunnable {

    final ClockSnapshot snapshot;

    final ApptimizeClock apptimizeClock;

    final BaseRunnable runnable;

    ClockedRunnable(ClockSnapshot snapshot, ApptimizeClock clock, BaseRunnable task) {
        this.snapshot = snapshot;
        apptimizeClock = clock;
        runnable = task;
    }

    @Override
    public void run() {
        // The snapshot lock is released before the wrapped task starts, so a slow task does not
        // block other code that locks the snapshot.
        synchronized (snapshot) {
            snapshot.lastRunTime = apptimizeClock.now();
        }
        runnable.run();
    }
}
