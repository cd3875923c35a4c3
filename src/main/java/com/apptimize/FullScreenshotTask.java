/*
 * Defers one screenshot upload until the task runs, holding the activity and the bitmap until
 * then.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class FullScreenshotTask extends BaseRunnable {
    final Activity activity;
    final Bitmap screenshot;
    final ReportManager reportManager;

    FullScreenshotTask(ReportManager reportManager, Activity activity, Bitmap screenshot) {
        this.reportManager = reportManager;
        this.activity = activity;
        this.screenshot = screenshot;
    }

    @Override
    public void run() {
        // The third argument is passed as null and the last as true.
        this.reportManager.uploadScreenshot(this.activity, this.screenshot, null, true);
    }
}
