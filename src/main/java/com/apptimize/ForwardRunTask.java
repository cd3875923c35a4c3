package com.apptimize;

class ForwardRunTask extends BaseRunnable {

    final ViewTracker tracker;

    ForwardRunTask(ViewTracker t) {
        tracker = t;
    }

    @Override
    public void run() {
        tracker.refresh();
    }
}
