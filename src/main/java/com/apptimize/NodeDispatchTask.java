package com.apptimize;

class NodeDispatchTask extends BaseRunnable {

    final ViewNode node;

    final ViewRemovalHook holder;

    NodeDispatchTask(ViewRemovalHook h, ViewNode n) {
        holder = h;
        node = n;
    }

    @Override
    public void run() {
        node.refreshChildren();
    }
}
