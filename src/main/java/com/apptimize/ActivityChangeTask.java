/*
 * Runnable that hands one captured activity to the report manager's activity-change processing
 * when it runs, so that processing can be queued and run later.
 */
package com.apptimize;

import android.app.Activity;

class ActivityChangeTask extends BaseRunnable {
    final Activity activity;
    final ReportManager reportManager;

    ActivityChangeTask(ReportManager reportManager, Activity activity) {
        this.reportManager = reportManager;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.reportManager.processActivityChange(this.activity);
    }
}
