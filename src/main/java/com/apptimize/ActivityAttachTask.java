/*
 * Reads the activity from the shared scheduler when the task runs, not when it is built, so it
 * acts on whatever activity is attached at that moment.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Starts tracking the activity just attached: builds its tree, observes its layout, reports its screen shown and
 * runs its start actions.
 */
final class ActivityAttachTask extends BaseRunnable {
    private final ViewTracker tracker;

    ActivityAttachTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.scheduler.getActivity();
        // Returns without doing any work when no activity is attached or the activity cannot be
        // tracked.
        if (activity == null || !tracker.isTrackable(activity)) {
            return;
        }
        ChangeListener listener = tracker.getActivityTracker(activity);
        tracker.attachObservers(listener, activity.getWindow().getDecorView());
        tracker.experimentController.sendEvents(tracker.getActivityViews(activity));
        // Passing true runs the start-trigger actions, and only after the observers are attached
        // and the events are sent.
        listener.runActions(true);
    }
}
