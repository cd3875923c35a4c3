/*
 * Runnable posted by ApplyChangesTask that walks the tracker's list of all trackers and asks each
 * change listener to refresh against the tracker's view filter.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask extends BaseRunnable {

    final ApplyChangesTask task;

    ListenerNotifyTask(ApplyChangesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean enabled = ViewTracker.enabled;

        for (Iterator iterator = task.tracker.getAllTrackers().iterator(); iterator.hasNext();) {
            ChangeListener listener = (ChangeListener) iterator.next();

            listener.refresh(task.tracker.viewFilter);

            if (enabled) {
                break;
            }
        }
    }
}
