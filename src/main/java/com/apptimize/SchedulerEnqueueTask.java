/*
 * Runnable that defers handing a given runnable to the activity scheduler's queue. The enqueue
 * happens only when this task runs, not at construction.
 */
package com.apptimize;

class SchedulerEnqueueTask extends BaseRunnable {
    final BaseRunnable runnable;
    final ActivityScheduler scheduler;

    SchedulerEnqueueTask(ActivityScheduler activityScheduler, BaseRunnable baseRunnable) {
        this.scheduler = activityScheduler;
        this.runnable = baseRunnable;
    }

    @Override
    public void run() {
        this.scheduler.enqueue(this.runnable);
    }
}
