package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable extends BaseRunnable {
    final Activity val$expectedActivity;
    final ActivityTask val$taskToRun;
    final ActivityScheduler scheduler;

    ActivityTaskRunnable(ActivityScheduler activityScheduler, ActivityTask activityTask, Activity activity) {
        this.scheduler = activityScheduler;
        this.val$taskToRun = activityTask;
        this.val$expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if (ApptimizeRuntime.tracer != null) {
                ApptimizeRuntime.tracer.begin(this.val$taskToRun);
            }
            this.val$taskToRun.execute(this.val$expectedActivity);
        } finally {
            if (ApptimizeRuntime.tracer != null) {
                ApptimizeRuntime.tracer.end();
            }
        }
    }
}
