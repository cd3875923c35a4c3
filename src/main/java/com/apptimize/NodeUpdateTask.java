package com.apptimize;

class NodeUpdateTask extends BaseRunnable {
    final NodeContainer container;
    final ViewNode val$node;

    NodeUpdateTask(NodeContainer nodeContainer, ViewNode viewNode) {
        this.container = nodeContainer;
        this.val$node = viewNode;
    }

    @Override
    public void run() {
        this.val$node.update();
    }
}
