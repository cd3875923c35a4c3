/*
 * Runnable that runs the start actions of its view node, while the listener it receives is only
 * stored.
 */
package com.apptimize;

class NodeEventTask extends BaseRunnable {

    final ViewNode node;

    final ChangeListener tracker;

    NodeEventTask(ChangeListener t, ViewNode n) {
        tracker = t;
        node = n;
    }

    @Override
    public void run() {
        node.runStartActions();
    }
}
