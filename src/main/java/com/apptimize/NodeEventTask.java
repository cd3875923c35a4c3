package com.apptimize;

class NodeEventTask extends BaseRunnable {

    final ViewNode node;

    final NodeHolder holder;

    NodeEventTask(NodeHolder h, ViewNode n) {
        holder = h;
        node = n;
    }

    @Override
    public void run() {
        node.emit();
    }
}
