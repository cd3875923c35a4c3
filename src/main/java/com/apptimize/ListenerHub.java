/*
 * On each created activity, registers one fragment lifecycle callback and maps five fragment
 * events onto UiEventListener calls. An attach passes the fragment and the activity, view creation
 * passes the fragment and its view, and resume, pause and view destruction pass only the fragment.
 * Listeners sit in a copy-on-write list and are called in the order they were added.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the fragments of every created activity and tells its listeners when a fragment is attached, resumed,
 * paused, gets a view or loses it.
 */
final class ListenerHub implements LifecycleListener {
    private final List<UiEventListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(UiEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreated(final Activity activity) {
        // FragmentManager.registerFragmentLifecycleCallbacks exists only from API 26, so on older
        // devices no fragment events are reported at all.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // The callback captures the activity so attach events can pass it on; the final true
        // argument also delivers events of child fragments nested inside this activity's
        // fragments.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
                for (UiEventListener listener : listeners) {
                    listener.onActivityEvent(fragment, activity);
                }
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
                for (UiEventListener listener : listeners) {
                    listener.onViewEvent(fragment, view);
                }
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                for (UiEventListener listener : listeners) {
                    listener.onObjectEvent(fragment);
                }
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
                for (UiEventListener listener : listeners) {
                    listener.onObjectPaused(fragment);
                }
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment fragment) {
                for (UiEventListener listener : listeners) {
                    listener.onObjectRemoved(fragment);
                }
            }
        }, true);
    }
}
