/*
 * Runnable that only asks its view tracker to refresh.
 */
package com.apptimize;

class ForwardRunTask extends BaseRunnable {

    final ViewTracker tracker;

    ForwardRunTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.refresh();
    }
}
