package com.apptimize;

import android.app.Activity;

class ActivityChangeTask extends BaseRunnable {
    final Activity val$activity;
    final ReportManager reportManager;

    ActivityChangeTask(ReportManager reportManager, Activity activity) {
        this.reportManager = reportManager;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        this.reportManager.processActivityChange(this.val$activity);
    }
}
