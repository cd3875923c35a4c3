package com.apptimize;

class ClockedRunnable extends BaseRunnable {

    final ClockSnapshot snapshot;

    final ApptimizeClock apptimizeClock;

    final BaseRunnable runnable;

    ClockedRunnable(ClockSnapshot c, ApptimizeClock clock, BaseRunnable task) {
        snapshot = c;
        apptimizeClock = clock;
        runnable = task;
    }

    @Override
    public void run() {
        synchronized (snapshot) {
            snapshot.lastRunTime = apptimizeClock.now();
        }
        runnable.run();
    }
}
