/*
 * Exposes one ExperimentManager long as a setting: -1 counts as the unset default, and a null
 * stored value is restored as -1.
 */
package com.apptimize;

/**
 * Persists the id of the last metrics batch the server accepted.
 */
class LongSettingHandler implements SettingListener<Long> {
    private final ExperimentManager manager;

    LongSettingHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return ExperimentManager.TAG + ".uploaded";
    }

    @Override
    public boolean isDefault() {
        return manager.getCurrentSequence() == -1L;
    }

    @Override
    public Long getValue() {
        return manager.getCurrentSequence();
    }

    @Override
    public void setValue(Long value) {
        // The write holds the manager's monitor, so it is ordered with other code that
        // synchronizes on the manager.
        synchronized (manager) {
            manager.lastTimestamp = value == null ? -1L : value;
        }
    }
}
