/*
 * Bridges result notifications to the experiment controller and to every data listener it holds.
 */
package com.apptimize;

/**
 * Receives ConfigStateManager's results: starts the session with the metrics left to send,
 * and turns each change into enrollment notices and data-changed calls.
 */
class FetchCallback implements ResultListener {
    final ExperimentController manager;

    FetchCallback(ExperimentController manager) {
        this.manager = manager;
    }

    @Override
    public void onResults(FetchResult result, ConfigSnapshot snapshot) {
        // No session starts without a snapshot, nor once the controller has been stopped.
        if (snapshot != null && !manager.stopped.get()) {
            manager.startSession(false, snapshot);
        }
    }

    @Override
    public void onChanged(FetchResult old, FetchResult now, ChangeKind kind) {
        // The enrollment comparison runs before any listener is called, so listeners hear of the
        // change after the enrollment notices.
        manager.compareFetchResults(old, now);
        for (DataListener listener : manager.dataListeners) {
            listener.onDataChanged(old, now);
        }
    }
}
