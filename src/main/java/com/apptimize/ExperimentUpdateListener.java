/*
 * Reacts to a change of fetched configuration by queuing the new experiments' assets for loading,
 * with a callback that applies their view changes once loading is done.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the assets of the new result's view changes, then applies the changes.
 */
final class ExperimentUpdateListener implements DataListener {
    private final ViewTracker tracker;

    ExperimentUpdateListener(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onDataChanged(FetchResult oldResult, FetchResult newResult) {
        // A null new result still queues an empty list instead of skipping the enqueue.
        List<ExperimentInfo> experiments = newResult == null ? new ArrayList<ExperimentInfo>() : newResult.getExperimentInfos();
        // The filter revision is read at enqueue time and handed to the callback together with the
        // same list that was queued.
        tracker.assets.enqueue(experiments, new ChangesAppliedCallback(tracker, tracker.viewFilter.getRevision(), experiments));
    }
}
