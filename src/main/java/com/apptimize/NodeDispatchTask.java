/*
 * Runnable that makes its view node refresh its children, while the hook it receives is only
 * stored.
 */
package com.apptimize;

class NodeDispatchTask extends BaseRunnable {

    final ViewNode node;

    final ViewRemovalHook hook;

    NodeDispatchTask(ViewRemovalHook h, ViewNode n) {
        hook = h;
        node = n;
    }

    @Override
    public void run() {
        node.refreshChildren();
    }
}
