package com.apptimize;

final class FetchListener implements MessageHandler.StateListener {
    private final ExperimentManager2 manager;

    FetchListener(ExperimentManager2 manager) {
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
