/*
 * Built with the revision current when the batch began; complete() posts the task to the tracker's
 * scheduler, where run decides whether the changes still apply.
 */
package com.apptimize;

import java.util.List;

/**
 * Completes a change batch once its assets are cached: applies the changes on the scheduler, unless the applied
 * changes moved on meanwhile; then the newest experiments are applied instead.
 */
final class ChangesAppliedCallback extends BaseRunnable {
    private final ViewTracker tracker;
    private final Integer revision;
    private final List changes;

    ChangesAppliedCallback(ViewTracker tracker, Integer revision, List changes) {
        this.tracker = tracker;
        this.revision = revision;
        this.changes = changes;
    }

    void complete() {
        tracker.scheduler.post(this);
    }

    @Override
    public void run() {
        // Example: built at revision 4 while the filter is now at 5, the changes are dropped and a
        // fresh apply is scheduled. revision must be non-null.
        if (!revision.equals(tracker.viewFilter.getRevision())) {
            tracker.scheduleApply(true);
            return;
        }
        tracker.viewFilter.update(changes);
        tracker.refresh();
    }
}
