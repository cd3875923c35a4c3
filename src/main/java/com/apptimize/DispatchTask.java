package com.apptimize;

class DispatchTask extends BaseRunnable {

    final SettingsStore store;

    DispatchTask(SettingsStore o) {
        store = o;
    }

    @Override
    public void run() {
        store.save();
    }
}
