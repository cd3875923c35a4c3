package com.apptimize;

class ConfigSyncTask extends BaseRunnable {

    final ConfigManager manager;

    final AppContext env;
    private static final String logMessage = "";

    ConfigSyncTask(ConfigManager cm, AppContext c) {
        manager = cm;
        env = c;
    }

    @Override
    public void run() {
        NetworkStatus status = env.getNetworkStatus();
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
        ConfigManager.updateConfigKey(manager, ConfigKeys.IN_PROGRESS, false, ConfigKeys.PENDING, !processed);
    }
}
