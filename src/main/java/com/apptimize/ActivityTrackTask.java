/*
 * Runnable that asks the scheduler held by an ExpectedActivityCheckTask to check that task's
 * expected activity.
 */
package com.apptimize;

class ActivityTrackTask extends BaseRunnable {

    final ExpectedActivityCheckTask task;

    ActivityTrackTask(ExpectedActivityCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scheduler.checkExpectedActivity(task.expectedActivity);
    }
}
