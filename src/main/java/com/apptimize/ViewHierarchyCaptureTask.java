/*
 * Runnable that builds a report from a bitmap and a view hierarchy, using the report manager's
 * config and the next report index, and sends it. If a ViewAccessException is thrown, it sends
 * nothing and schedules a retry instead.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHierarchyCaptureTask extends BaseRunnable {
    final Bitmap bitmap;
    final JSONArray viewHierarchy;
    final ReportManager reportManager;

    ViewHierarchyCaptureTask(ReportManager reportManager, Bitmap bitmap, JSONArray viewHierarchy) {
        this.reportManager = reportManager;
        this.bitmap = bitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The index advances only after a non-null report is sent, so a build that yields null
            // reuses the same number next time. For example, with reportIndex 4 the report is
            // built as 5, and reportIndex becomes 5 only when that report is sent.
            int index = this.reportManager.reportIndex + 1;
            JSONObject report = this.reportManager.buildReport(this.bitmap, this.reportManager.reportConfig, index, this.viewHierarchy);
            if (report != null) {
                this.reportManager.sendReport(report);
                this.reportManager.reportIndex = index;
            }
        } catch (ViewAccessException e) {
            // Nothing is sent and the index is left unchanged; the retry scheduler is given a
            // delay value of 200.
            this.reportManager.retryScheduler.schedule(200L);
        }
    }
}
