/*
 * Passes each lifecycle event to every added listener, in the order the listeners were added. The
 * constructor registers the holder with the manager only when a manager exists; without one, the
 * holder never receives events. The list is copy-on-write, so listeners can be added from any
 * thread during delivery, and a listener added mid-delivery first sees the next event.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the activity lifecycle events of the SDK manager and hands them to the view tracker's listeners.
 */
final class LifecycleListenerHolder implements LifecycleListener {
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();

    LifecycleListenerHolder(ActivityScheduler scheduler, AppContext appContext) {
        ApptimizeManager manager = appContext.getManager();
        if (manager != null) {
            // This registration publishes the holder before its constructor returns; listeners is
            // set by a field initializer, so it is already in place if an event arrives early.
            manager.listeners.add(this);
        }
    }

    void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreated(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onCreated(activity);
        }
    }

    @Override
    public void onStarted(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onResumed(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onPaused(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onPaused(activity);
        }
    }

    @Override
    public void onStopped(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onStopped(activity);
        }
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onSaveInstanceState(activity);
        }
    }

    @Override
    public void onDestroyed(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onDestroyed(activity);
        }
    }
}
