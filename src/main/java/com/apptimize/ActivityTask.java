/*
 * Callback that ActivityScheduler.schedule runs with the activity captured at scheduling time.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that needs the current activity.
 */
interface ActivityTask {
    void execute(Activity activity);
}
