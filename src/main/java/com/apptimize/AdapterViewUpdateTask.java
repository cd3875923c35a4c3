package com.apptimize;

class AdapterViewUpdateTask extends BaseRunnable {
    final AdapterViewNode val$adapterViewNode;
    final AdapterClickHandler container;

    AdapterViewUpdateTask(AdapterClickHandler adapterViewContainer, AdapterViewNode adapterViewNode) {
        this.container = adapterViewContainer;
        this.val$adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.val$adapterViewNode.update();
    }
}
