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
        ViewTracker.access$2900(tracker, object, activity);
    }

    @Override
    public void onObjectEvent(Object object) {
        ViewTracker.access$3000(tracker, object);
    }

    @Override
    public void onObjectPaused(Object object) {
        ViewTracker.access$3300(tracker, object);
    }

    @Override
    public void onViewEvent(Object object, View view) {
    }

    @Override
    public void onObjectRemoved(Object object) {
    }
}
