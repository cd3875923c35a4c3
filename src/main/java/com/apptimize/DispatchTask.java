package com.apptimize;

class DispatchTask extends BaseRunnable {

    final SettingsStore store;

    DispatchTask(SettingsStore settingsStore) {
        store = settingsStore;
    }

    @Override
    public void run() {
        store.save();
    }
}
