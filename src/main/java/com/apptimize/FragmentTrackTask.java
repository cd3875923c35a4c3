/*
 * Runnable that re-tracks the views of one fragment under a root view. It first clears the views
 * recorded for the fragment, then, if visibility is not required or the fragment is marked known,
 * attaches observers using the fragment's object tracker and root.
 */
package com.apptimize;

import android.view.View;

class FragmentTrackTask extends BaseRunnable {

    final Object fragment;

    final Integer pageAdapterPosition;

    final ViewTracker tracker;

    final View root;

    FragmentTrackTask(ViewTracker tracker, Object fragment, View rootView, Integer position) {
        this.tracker = tracker;
        this.fragment = fragment;
        root = rootView;
        pageAdapterPosition = position;
    }

    @Override
    public void run() {
        tracker.objectTrackers.removeObjectViews(fragment);

        Boolean known = (Boolean) tracker.knownObjects.get(fragment);

        // A missing entry in knownObjects counts the same as false here.
        if (!tracker.requireVisibility || known != null && known) {
            tracker.attachObservers(tracker.getObjectTracker(fragment, root, pageAdapterPosition), root);

            if (!ViewTracker.enabled) {
                return;
            }
        }

        tracker.getObjectViews(fragment, pageAdapterPosition);
        tracker.attachObservers(null, root);
    }
}
