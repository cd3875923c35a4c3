package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Listener for events on activities, views and other objects.
 */
public interface UiEventListener {

    void onViewEvent(Object name, View metadata);

    void onObjectEvent(Object name);

    void onActivityEvent(Object name, Activity metadata);

    void onObjectPaused(Object name);

    void onObjectRemoved(Object name);

}
