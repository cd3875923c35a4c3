/*
 * Forwards fragment view creation and removal to a ViewTracker, wrapping each fragment in a
 * FragmentRef. Object, activity and pause events are ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks fragment views: created ones get a tracker, destroyed ones are released.
 */
final class SessionListener implements UiEventListener {
    private final ViewTracker tracker;

    SessionListener(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewEvent(Object fragment, View view) {
        // A new FragmentRef is built on every call, and the release path builds its own as well.
        tracker.trackFragmentView(new FragmentRef(fragment), view);
    }

    @Override
    public void onObjectRemoved(Object fragment) {
        tracker.releaseFragment(new FragmentRef(fragment));
    }

    @Override
    public void onObjectEvent(Object object) {
    }

    @Override
    public void onActivityEvent(Object object, Activity activity) {
    }

    @Override
    public void onObjectPaused(Object object) {
    }
}
