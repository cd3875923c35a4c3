/*
 * Runs once a fragment has a view, on the tracker's scheduler.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks the new view of a fragment and reports the fragment's screen shown.
 */
final class FragmentViewTask extends BaseRunnable {
    private final ViewTracker tracker;
    private final FragmentRef fragment;
    private final View view;

    FragmentViewTask(ViewTracker tracker, FragmentRef fragment, View view) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = tracker.scheduler.getActivity();
        // Stops if the fragment was collected or its activity cannot be tracked. With no current
        // activity it still proceeds, but with no owner class and without sending events.
        if (fragment.getFragment() == null || activity != null && !tracker.isTrackable(activity)) {
            return;
        }
        ChangeListener listener = tracker.getFragmentTracker(activity, fragment, view);
        // A tracker already rooted at this view is left as it is, so running again for the same
        // view does not rebind it.
        if (listener.rootView != view) {
            listener.onChange(FragmentHandle.find(null, fragment.getFragment().getClass(), activity == null ? null : activity.getClass()), view);
        }
        // Observers are attached on every run, whether or not the root changed.
        tracker.attachObservers(listener, view);
        if (activity != null) {
            tracker.experimentController.sendEvents(tracker.getFragmentViews(activity, fragment));
        }
    }
}
