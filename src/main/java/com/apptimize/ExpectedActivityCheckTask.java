/*
 * Runnable that wraps itself in an ActivityTrackTask and passes it to SafeRunner under the
 * scheduler's executor tag, and that task calls checkExpectedActivity for the stored activity.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityCheckTask extends BaseRunnable {

    final Activity expectedActivity;

    final ActivityScheduler scheduler;

    ExpectedActivityCheckTask(ActivityScheduler activityScheduler, Activity activity) {
        scheduler = activityScheduler;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        SafeRunner.execute(ActivityScheduler.executorTag, new ActivityTrackTask(this));
    }
}
