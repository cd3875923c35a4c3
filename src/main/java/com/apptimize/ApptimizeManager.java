/*
 * Hooks the SDK into an Application's activity lifecycle through one dispatcher and keeps the
 * lifecycle listeners it serves; stop() unregisters the same dispatcher that the constructor
 * registered.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ApptimizeManager {
    /**
     * Copy-on-write, so the list can be iterated while listeners are added or removed on another
     * thread.
     */
    final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    final Application application;
    final ClassLoader classLoader;
    private final ActivityLifecycleDispatcher dispatcher;

    ApptimizeManager(Application application, ClassLoader classLoader) {
        this.application = application;
        this.classLoader = classLoader;
        this.dispatcher = new ActivityLifecycleDispatcher(this);
        application.registerActivityLifecycleCallbacks(dispatcher);
        // An activity resumed before registration produces no callback, so one found now is
        // announced through a dispatched resume runnable.
        Activity current = AppUtils.findActivity(application);
        if (current != null) {
            AppUtils.dispatch(new ActivityResumeRunnable(this, dispatcher, current));
        }
    }

    void stop() {
        application.unregisterActivityLifecycleCallbacks(dispatcher);
    }
}
