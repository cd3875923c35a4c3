package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHierarchyCaptureTask extends BaseRunnable {
    final Bitmap val$shotBitmap;
    final JSONArray val$viewHierarchy;
    final ReportManager reportManager;

    ViewHierarchyCaptureTask(ReportManager reportManager, Bitmap bitmap, JSONArray jSONArray) {
        this.reportManager = reportManager;
        this.val$shotBitmap = bitmap;
        this.val$viewHierarchy = jSONArray;
    }

    @Override
    public void run() {
        try {
            int index = this.reportManager.reportIndex + 1;
            JSONObject report = this.reportManager.buildReport(this.val$shotBitmap, this.reportManager.reportConfig, index, this.val$viewHierarchy);
            if (report != null) {
                this.reportManager.sendReport(report);
                this.reportManager.reportIndex = index;
            }
        } catch (ViewAccessException e) {
            this.reportManager.retryScheduler.schedule(200L);
        }
    }
}
