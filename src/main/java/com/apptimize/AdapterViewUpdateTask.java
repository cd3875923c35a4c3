/*
 * Runnable that calls update on one adapter view node when it runs, so the update can be posted to
 * whatever thread or queue executes it.
 */
package com.apptimize;

class AdapterViewUpdateTask extends BaseRunnable {
    final AdapterViewNode adapterViewNode;
    final AdapterClickHandler handler;

    AdapterViewUpdateTask(AdapterClickHandler handler, AdapterViewNode adapterViewNode) {
        this.handler = handler;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.update();
    }
}
