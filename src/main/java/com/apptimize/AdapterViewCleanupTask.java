package com.apptimize;

class AdapterViewCleanupTask extends BaseRunnable {

    final AdapterViewNode adapterViewNode;

    final AdapterViewHolder holder;

    AdapterViewCleanupTask(AdapterViewHolder h, AdapterViewNode n) {
        holder = h;
        adapterViewNode = n;
    }

    @Override
    public void run() {
        adapterViewNode.release();
    }
}
