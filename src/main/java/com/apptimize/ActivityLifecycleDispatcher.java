/*
 * Registered as the application's activity lifecycle callbacks, this class forwards each of the
 * seven lifecycle events to the listeners in the manager's listener collection, in the
 * collection's iteration order. It passes only the activity. The bundle given to onActivityCreated
 * and onActivitySaveInstanceState is not passed on. Each callback reads a shared flag from
 * BufferedStream once before its loop, and when that flag is nonzero the loop stops after
 * notifying the first listener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Owned by the manager; the listener collection is read afresh on every event, so listeners
     * the manager adds take effect from the next callback.
     */
    final ApptimizeManager manager;

    ActivityLifecycleDispatcher(ApptimizeManager apptimizeManager) {
        this.manager = apptimizeManager;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Read before the loop so that one value governs the whole dispatch, even if the flag
        // changes while listeners run.
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            // The raw iterator is cast one element at a time, so an entry that is not a
            // LifecycleListener throws ClassCastException here and ends the dispatch for the
            // remaining listeners.
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityStarted(Activity activity) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onStarted(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            // Only the activity is forwarded, so listeners reached through this path cannot write
            // into outState.
            listener.onSaveInstanceState(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityDestroyed(Activity activity) {
        int flag = BufferedStream.breakFlag;
        for (Iterator iterator = this.manager.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }
}
