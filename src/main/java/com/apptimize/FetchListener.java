/*
 * Turns enable into one pause level less and disable into one level more on the controller, so
 * each disable needs a matching enable.
 */
package com.apptimize;

final class FetchListener implements MessageHandler.StateListener {
    private final ExperimentController manager;

    FetchListener(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void onEnabled() {
        manager.adjustPauseDepth(-1);
    }

    @Override
    public void onDisabled() {
        manager.adjustPauseDepth(1);
    }
}
