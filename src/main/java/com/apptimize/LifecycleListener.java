/*
 * Activity lifecycle callbacks with empty default bodies, so an implementation overrides only the
 * events it needs and ignores the rest.
 */
package com.apptimize;

import android.app.Activity;

interface LifecycleListener {
    default void onCreated(Activity activity) {
    }

    default void onStarted(Activity activity) {
    }

    default void onResumed(Activity activity) {
    }

    default void onPaused(Activity activity) {
    }

    default void onStopped(Activity activity) {
    }

    default void onSaveInstanceState(Activity activity) {
    }

    default void onDestroyed(Activity activity) {
    }
}
