/*
 * On success, has the controller save the enrolled test ids. On failure, it only sets the
 * controller's needsRefresh flag.
 */
package com.apptimize;

/**
 * Completion of a re-evaluation after the enrolled tests were changed: keeps the forced set in the stored state.
 */
class StateTask extends BatchCallback {
    final ExperimentController manager;

    StateTask(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void proceed() {
        manager.saveEnrolledTestIds();
    }

    @Override
    public void onFailure() {
        manager.needsRefresh.set(true);
    }
}
