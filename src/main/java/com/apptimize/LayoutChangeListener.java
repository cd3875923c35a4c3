/*
 * Passes every global layout callback to the tracker's scheduleForward, so each layout pass leads
 * to one scheduling call; the listener keeps no state of its own.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * After each layout pass the trackers re-apply, so re-created views get the changes again.
 */
final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ViewTracker tracker;

    LayoutChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.scheduleForward();
    }
}
