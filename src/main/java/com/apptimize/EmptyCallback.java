package com.apptimize;

class EmptyCallback extends BatchCallback {
    final ExperimentManager2 manager;

    EmptyCallback(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void proceed() {
    }

    @Override
    public void onFailure() {
    }
}
