/*
 * A BatchCallback whose proceed and onFailure methods both do nothing.
 */
package com.apptimize;

class EmptyCallback extends BatchCallback {
    final ExperimentController manager;

    EmptyCallback(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void proceed() {
    }

    @Override
    public void onFailure() {
    }
}
