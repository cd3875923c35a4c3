package com.apptimize;

import java.util.List;

/**
 * Loads the assets of the new experiments' view changes, then applies the changes.
 */
final class ExperimentUpdateListener implements DataListener {
    private final ViewTracker tracker;

    ExperimentUpdateListener(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onDataChanged(FetchResult oldResult, FetchResult newResult) {
        List<ExperimentInfo> experiments = tracker.eventSink.getExperimentInfos();
        tracker.pendingCallbacks.enqueue(experiments, new ChangesAppliedCallback(tracker, tracker.viewPredicate.getRevision(), experiments));
    }
}
