/*
 * A task that hands one set of metadata state flags to every metadata listener on the controller,
 * in the list's order, on whatever thread runs it.
 */
package com.apptimize;

import java.util.EnumSet;

class MetadataStateNotifyTask extends BaseRunnable {
    final ExperimentController manager;
    final EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;

    MetadataStateNotifyTask(ExperimentController manager, EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        this.manager = manager;
        this.flags = flags;
    }

    @Override
    public void run() {
        for (Apptimize.MetadataStateChangedListener listener : manager.metadataListeners) {
            listener.onMetadataStateChanged(flags);
        }
    }
}
