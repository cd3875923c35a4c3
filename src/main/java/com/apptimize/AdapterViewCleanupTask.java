package com.apptimize;

class AdapterViewCleanupTask extends BaseRunnable {

    final AdapterViewNode adapterViewNode;

    final AdapterViewTracker holder;

    AdapterViewCleanupTask(AdapterViewTracker h, AdapterViewNode n) {
        holder = h;
        adapterViewNode = n;
    }

    @Override
    public void run() {
        adapterViewNode.release();
    }
}
