/*
 * Runs once a fragment's view has gone, and is keyed by the weak fragment reference.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * Drops the tracker of a fragment whose view is gone, writing the original values back first.
 */
final class FragmentDetachTask extends BaseRunnable {
    private final ViewTracker tracker;
    private final FragmentRef fragment;

    FragmentDetachTask(ViewTracker tracker, FragmentRef fragment) {
        this.tracker = tracker;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The tracker is taken out of the map before it propagates; a fragment with no tracker
        // makes the task do nothing.
        ChangeListener listener = tracker.fragmentTrackers.remove(fragment);
        if (listener != null) {
            listener.propagate(true, new HashSet<TrackingNode>());
        }
    }
}
