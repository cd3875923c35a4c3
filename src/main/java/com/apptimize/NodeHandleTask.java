package com.apptimize;

class NodeHandleTask extends BaseRunnable {

    final ViewNode node;

    final ViewNodeTracker tracker;

    NodeHandleTask(ViewNodeTracker t, ViewNode n) {
        tracker = t;
        node = n;
    }

    @Override
    public void run() {
        node.handle();
    }
}
