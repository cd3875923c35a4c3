/*
 * Runnable that, each time it runs, enqueues a new RunnableWrapper around itself on the activity
 * scheduler, so every run adds one queued item.
 */
package com.apptimize;

class SchedulerDispatchTask extends BaseRunnable {
    final ActivityScheduler scheduler;
    final ReportManager reportManager;

    SchedulerDispatchTask(ReportManager reportManager, ActivityScheduler activityScheduler) {
        this.reportManager = reportManager;
        this.scheduler = activityScheduler;
    }

    @Override
    public void run() {
        this.scheduler.enqueue(new RunnableWrapper(this));
    }
}
