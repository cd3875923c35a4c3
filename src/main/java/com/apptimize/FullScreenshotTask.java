package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class FullScreenshotTask extends BaseRunnable {
    final Activity val$activity;
    final Bitmap val$shotBitmap;
    final ReportManager reportManager;

    FullScreenshotTask(ReportManager reportManager, Activity activity, Bitmap bitmap) {
        this.reportManager = reportManager;
        this.val$activity = activity;
        this.val$shotBitmap = bitmap;
    }

    @Override
    public void run() {
        this.reportManager.uploadScreenshot(this.val$activity, this.val$shotBitmap, null, true);
    }
}
