package com.apptimize;

import android.view.View;

/**
 * Tracks each dialog the hooks report as an object rooted at the dialog's window.
 */
final class FragmentNodeAdapter implements DialogEventListener {
    private final ViewTracker tracker;

    FragmentNodeAdapter(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(InvocationEvent event) {
        View root = ViewUtils.getRootViewOf(event.getTarget());
        if (root != null) {
            tracker.trackObject(event.getTarget(), root, null);
        }
    }
}
