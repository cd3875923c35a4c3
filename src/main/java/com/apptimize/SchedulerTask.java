/*
 * Runnable that hands the activity scheduler a new ScheduleCallback built from this task, and
 * through this task the callback can reach the report manager.
 */
package com.apptimize;

class SchedulerTask extends BaseRunnable {

    final ReportManager reporter;

    final ActivityScheduler scheduler;

    SchedulerTask(ReportManager reporter, ActivityScheduler scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new ScheduleCallback(this));
    }
}
