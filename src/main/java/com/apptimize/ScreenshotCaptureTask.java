/*
 * Runnable that passes its activity, screenshot bitmap and view hierarchy to the report manager's
 * uploadScreenshot, always with false as the last argument; all four values are fixed at
 * construction.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotCaptureTask extends BaseRunnable {

    final Activity activity;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    final ReportManager reporter;

    ScreenshotCaptureTask(ReportManager reporter, Activity activity, Bitmap bitmap, JSONArray hierarchy) {
        this.reporter = reporter;
        this.activity = activity;
        shotBitmap = bitmap;
        viewHierarchy = hierarchy;
    }

    @Override
    public void run() {
        reporter.uploadScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
