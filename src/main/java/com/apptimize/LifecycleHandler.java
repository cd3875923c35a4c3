/*
 * Only onResumed and onPaused are overridden; every other lifecycle event falls back to the
 * interface's empty defaults.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds activity lifecycle events to the view tracker: a resumed activity is tracked, a paused one runs its end
 * actions, reports its screens hidden and is detached.
 */
final class LifecycleHandler implements LifecycleListener {
    private final ViewTracker tracker;

    LifecycleHandler(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onResumed(Activity activity) {
        tracker.onActivityAttached(activity);
    }

    @Override
    public void onPaused(Activity activity) {
        // Only a trackable activity has an activity tracker whose end actions run; flushing and
        // then detaching happen for every paused activity, trackable or not.
        if (tracker.isTrackable(activity)) {
            tracker.getActivityTracker(activity).runActions(false);
        }
        tracker.flushActivityEvents(activity);
        tracker.onActivityDetached(activity);
    }
}
