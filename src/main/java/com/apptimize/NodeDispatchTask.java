package com.apptimize;

class NodeDispatchTask extends BaseRunnable {

    final ViewNode node;

    final ViewNodeHolder holder;

    NodeDispatchTask(ViewNodeHolder h, ViewNode n) {
        holder = h;
        node = n;
    }

    @Override
    public void run() {
        node.dispatch();
    }
}
