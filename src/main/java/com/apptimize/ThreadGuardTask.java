/*
 * Runnable that hands SafeRunner a ThreadTrackingTask wrapping this task, under the scheduler's
 * executor tag, so the wrapped runnable runs with its thread recorded.
 */
package com.apptimize;

class ThreadGuardTask extends BaseRunnable {
    final BaseRunnable runnable;
    final ActivityScheduler scheduler;

    ThreadGuardTask(ActivityScheduler scheduler, BaseRunnable runnable) {
        this.scheduler = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SafeRunner.execute(ActivityScheduler.executorTag, new ThreadTrackingTask(this));
    }
}
