package com.apptimize;

class NodeEventTask extends BaseRunnable {

    final ViewNode node;

    final ChangeListener holder;

    NodeEventTask(ChangeListener h, ViewNode n) {
        holder = h;
        node = n;
    }

    @Override
    public void run() {
        node.runStartActions();
    }
}
