/*
 * Lookups go through a synchronized weak map, and root tests scan the tracker's current listeners.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Finds the tracking node of a view, and tells whether a view is the root of one of the tracker's trees.
 */
final class TrackerFinder {
    private final ViewTracker tracker;
    /**
     * Weak keys let views be collected without unregistering, which drops their nodes; the
     * synchronized wrapper allows calls from several threads.
     */
    private final Map<View, ViewNode> nodes = Collections.synchronizedMap(new WeakHashMap<View, ViewNode>());

    TrackerFinder(ViewTracker tracker) {
        this.tracker = tracker;
    }

    ViewNode find(View view) {
        return nodes.get(view);
    }

    void put(View view, ViewNode node) {
        nodes.put(view, node);
    }

    boolean isRoot(View view) {
        for (ChangeListener listener : tracker.getAllTrackers()) {
            // Identity comparison: only the very same view object counts, not an equal one.
            if (listener.rootView == view) {
                return true;
            }
        }
        return false;
    }
}
