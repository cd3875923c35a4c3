package com.apptimize;

class NodeUpdateTask extends BaseRunnable {
    final AdapterClickHandler container;
    final ViewNode val$node;

    NodeUpdateTask(AdapterClickHandler nodeContainer, ViewNode viewNode) {
        this.container = nodeContainer;
        this.val$node = viewNode;
    }

    @Override
    public void run() {
        this.val$node.refresh();
    }
}
