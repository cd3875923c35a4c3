package com.apptimize;

import java.util.List;

class ProcessedNotifyTask extends BaseRunnable {
    final ExperimentManager2 manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedNotifyTask(ExperimentManager2 manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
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
