/*
 * Forwards each hook event straight to the tracker: activity events remember the object, shown
 * events send its events at once and paused events queue them. View and removal events are
 * ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Object events for the objects that hooks track (pager items, dialogs): remembers their activity and reports them
 * shown or hidden.
 */
final class HookSessionListener implements UiEventListener {
    private final ViewTracker tracker;

    HookSessionListener(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityEvent(Object object, Activity activity) {
        tracker.rememberObject(object, activity);
    }

    @Override
    public void onObjectEvent(Object object) {
        tracker.sendObjectEvents(object);
    }

    @Override
    public void onObjectPaused(Object object) {
        tracker.queueObjectEvents(object);
    }

    @Override
    public void onViewEvent(Object object, View view) {
    }

    @Override
    public void onObjectRemoved(Object object) {
    }
}
