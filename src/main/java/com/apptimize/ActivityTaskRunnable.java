/*
 * Runnable that executes one activity task against the activity captured at construction, and
 * brackets the execution with begin and end calls on the global tracer when a tracer is installed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable extends BaseRunnable {
    final Activity expectedActivity;
    final ActivityTask taskToRun;
    final ActivityScheduler scheduler;

    ActivityTaskRunnable(ActivityScheduler activityScheduler, ActivityTask taskToRun, Activity expectedActivity) {
        this.scheduler = activityScheduler;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (ApptimizeRuntime.tracer != null) {
                ApptimizeRuntime.tracer.begin(this.taskToRun);
            }
            this.taskToRun.execute(this.expectedActivity);
        } finally {
            if (ApptimizeRuntime.tracer != null) {
                ApptimizeRuntime.tracer.end();
            }
        }
    }
}
