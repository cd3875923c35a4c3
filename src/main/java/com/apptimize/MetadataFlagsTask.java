/*
 * Copies the experiment manager's metadata state into a shared reference, but only when a manager
 * exists, has not stopped, and a ConfigManager instance exists; otherwise the reference keeps
 * whatever it already held.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

class MetadataFlagsTask extends BaseRunnable {
    final MetadataFlagsFetcher fetcher;
    final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result;

    MetadataFlagsTask(MetadataFlagsFetcher fetcher, AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentController manager = Apptimize.getExperimentManager();
        if (manager != null && !manager.stopped.get() && ConfigManager.getInstance() != null) {
            result.set(manager.getMetadataState());
        }
    }
}
