/*
 * A task that calls onExperimentsProcessed on each listener in the list it was given, in list
 * order, on whatever thread runs it.
 */
package com.apptimize;

import java.util.List;

class ProcessedNotifyTask extends BaseRunnable {
    final ExperimentController manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedNotifyTask(ExperimentController manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
