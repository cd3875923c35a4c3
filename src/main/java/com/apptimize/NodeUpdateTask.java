/*
 * Runnable that refreshes one view node when run; the handler passed in is only stored.
 */
package com.apptimize;

class NodeUpdateTask extends BaseRunnable {
    final AdapterClickHandler handler;
    final ViewNode node;

    NodeUpdateTask(AdapterClickHandler handler, ViewNode node) {
        this.handler = handler;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
