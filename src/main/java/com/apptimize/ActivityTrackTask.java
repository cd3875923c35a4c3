package com.apptimize;

class ActivityTrackTask extends BaseRunnable {

    final ExpectedActivityCheckTask outer;

    ActivityTrackTask(ExpectedActivityCheckTask task) {
        outer = task;
    }

    @Override
    public void run() {
        outer.scheduler.checkExpectedActivity(outer.expectedActivity);
    }
}
