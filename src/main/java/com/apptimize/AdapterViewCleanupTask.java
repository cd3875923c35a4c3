/*
 * Runnable whose run only calls release on the adapter view node it was built with, so it touches
 * nothing else.
 */
package com.apptimize;

class AdapterViewCleanupTask extends BaseRunnable {

    final AdapterViewNode adapterViewNode;

    final AdapterViewTracker tracker;

    AdapterViewCleanupTask(AdapterViewTracker tracker, AdapterViewNode node) {
        this.tracker = tracker;
        adapterViewNode = node;
    }

    @Override
    public void run() {
        adapterViewNode.release();
    }
}
