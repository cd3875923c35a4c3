/*
 * Its only action, when run, is asking its SettingsStore to save.
 */
package com.apptimize;

class SettingsSaveTask extends BaseRunnable {

    final SettingsStore store;

    SettingsSaveTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
