/*
 * Runnable that runs the end actions of its view node, while the listener it receives is only
 * stored.
 */
package com.apptimize;

class NodeHandleTask extends BaseRunnable {

    final ViewNode node;

    final ChangeListener tracker;

    NodeHandleTask(ChangeListener t, ViewNode n) {
        tracker = t;
        node = n;
    }

    @Override
    public void run() {
        node.runEndActions();
    }
}
