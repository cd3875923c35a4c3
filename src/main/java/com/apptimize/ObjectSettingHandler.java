/*
 * Lets a settings store save and restore the manager's current snapshot as JSON under a key
 * derived from the manager's tag. isDefault is true when the snapshot has neither events nor
 * tests. setValue swaps in the parsed batch while holding the manager's lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the current metrics batch.
 */
class ObjectSettingHandler implements SettingListener<JSONObject> {
    private final ExperimentManager manager;
    private final AppContext context;

    ObjectSettingHandler(ExperimentManager manager, AppContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public String getKey() {
        return ExperimentManager.TAG + ".batch";
    }

    @Override
    public boolean isDefault() {
        ConfigSnapshot batch = manager.snapshot();
        return batch.getEventLog().isEmpty() && batch.getTests().isEmpty();
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return manager.snapshot().toJson();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        // A malformed stored value is logged and the current batch is left as it was; a null value
        // is ignored.
        try {
            ConfigSnapshot batch = ConfigSnapshot.fromJson(value, context);
            synchronized (manager) {
                manager.batch = batch;
            }
        } catch (JSONException e) {
            Log2.error(ExperimentManager.TAG, e.getMessage(), e);
        }
    }
}
