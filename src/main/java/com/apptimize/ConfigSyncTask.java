/*
 * Runs one configuration sync pass: it skips the pass when offline, marks the sync in progress,
 * tries to apply the config, resets the manager if that fails, then finishes and clears the
 * in-progress flag.
 */
package com.apptimize;

class ConfigSyncTask extends BaseRunnable {

    final ConfigManager manager;

    final AppContext appContext;
    private static final String logMessage = "";

    ConfigSyncTask(ConfigManager manager, AppContext appContext) {
        this.manager = manager;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        NetworkStatus status = appContext.getNetworkStatus();
        // When offline, no config keys are touched, so they keep their earlier values.
        if (status.isConnected() == false) return;

        manager.updateConfigKeys(ConfigKeys.IN_PROGRESS,
                true,
                ConfigKeys.PENDING,
                true,
                ConfigKeys.COMPLETE,
                false);
        boolean processed = manager.tryApply();
        if (processed == false) {
            Log2.warn(ConfigManager.TAG, logMessage);
            manager.reset();
        }
        manager.finishSync();
        // PENDING stays true only when tryApply failed, so a failed pass is left pending.
        ConfigManager.updateConfigKey(manager, ConfigKeys.IN_PROGRESS, false, ConfigKeys.PENDING, !processed);
    }
}
