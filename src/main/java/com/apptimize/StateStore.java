/*
 * Loads lazily: the first getState parses the stored JSON once, and later calls return the cached
 * object until store, activate or reset replaces it. Every method is synchronized on the instance,
 * so the cached state and the loaded flag change together.
 */
package com.apptimize;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ExperimentState and keeps it in the preferences under its key.
 */
class StateStore {
    static final String TAG = StateStore.class.getSimpleName();

    private final SharedPreferences preferences;
    private final String key;
    private final AppContext context;
    private ExperimentState state;
    /**
     * Every path sets this flag, including failed parses and reset, so a missing or unreadable
     * entry is not read again on each getState.
     */
    private boolean loaded;

    StateStore(SharedPreferences preferences, String key, AppContext context) {
        this.preferences = preferences;
        this.key = key;
        this.context = context;
    }

    synchronized ExperimentState getState() {
        if (!loaded) {
            activate();
        }
        return state;
    }

    synchronized void store(ExperimentState newState) {
        state = newState;
        loaded = true;
        try {
            // apply writes asynchronously. If toJson throws, the in-memory state has already been
            // replaced while the stored copy keeps its old value.
            preferences.edit().putString(key, newState.toJson().toString()).apply();
        } catch (JSONException e) {
            Log2.error(TAG, key, e);
        }
    }

    /**
     * Reads the state back from the preferences; false when the stored form cannot be parsed.
     */
    synchronized boolean activate() {
        loaded = true;
        // Cleared first so that a parse failure leaves a null state rather than the previous one.
        state = null;
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return true;
        }
        try {
            state = ExperimentState.parse(new JSONObject(stored), context);
            return true;
        } catch (JSONException | ConfigException e) {
            Log2.warn(TAG, key, e);
            return false;
        }
    }

    synchronized void reset() {
        state = null;
        loaded = true;
        preferences.edit().remove(key).apply();
    }
}
