/*
 * An ActivityTask that passes the activity it receives to captureSnapshot on the reporter of its
 * SchedulerTask.
 */
package com.apptimize;

import android.app.Activity;

class ScheduleCallback implements ActivityTask {
    final SchedulerTask task;

    ScheduleCallback(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void execute(Activity activity) {
        task.reporter.captureSnapshot(activity);
    }
}
