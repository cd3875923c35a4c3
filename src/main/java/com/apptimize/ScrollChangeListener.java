/*
 * A ViewTreeObserver scroll listener that calls updateReport on its ViewTracker whenever a view in
 * the tree scrolls.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

final class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ViewTracker tracker;

    ScrollChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.updateReport();
    }
}
