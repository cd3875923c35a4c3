/*
 * A reload marks the metadata outdated and posts a sync task; finishSync then counts one request
 * per URL and submits the download on the background executor, and each request ends with
 * finishRequest, the last one closing the round. All key changes go through updateConfigKeys,
 * which edits the set under the instance lock and reports the new snapshot to the store outside
 * it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Downloads the experiment metadata from its URL list, hands it to the store and tracks the refresh stages.
 */
final class ConfigManager {
    static final String TAG = ConfigManager.class.getSimpleName();

    /**
     * May take a metadata response before it is parsed; a handled response is not stored.
     */
    interface Interceptor {
        void onResponse(JSONObject response);

        boolean isHandled();
    }

    /**
     * Replaced by every init; null until the first one.
     */
    private static volatile ConfigManager instance;

    final AppContext appContext;
    final ExperimentSession store;
    volatile Interceptor interceptor;
    private final ApiClient apiClient;
    private final List<String> urls;
    /**
     * Hex hash of the copied URL list, handed with the list to the fetch task.
     */
    private final String urlsHash;
    /**
     * Starts as just OUTDATED.
     */
    private final EnumSet<ConfigKeys> pendingKeys = EnumSet.of(ConfigKeys.OUTDATED);
    /**
     * Requests still open in the current round, and whether any response in it was not stored.
     */
    private int requests;
    private boolean failed;

    private ConfigManager(AppContext context, ApiClient apiClient, List<String> urls, ExperimentSession store) {
        this.appContext = context;
        this.apiClient = apiClient;
        // Copied, so later changes to the caller's list affect neither the fetches nor the hash.
        this.urls = new ArrayList<String>(urls);
        this.urlsHash = Integer.toHexString(this.urls.hashCode());
        this.store = store;
    }

    static synchronized ConfigManager init(AppContext context, ApiClient apiClient, List<String> urls, ExperimentSession store) {
        instance = new ConfigManager(context, apiClient, urls, store);
        return instance;
    }

    static ConfigManager getInstance() {
        return instance;
    }

    synchronized EnumSet<ConfigKeys> getPendingKeys() {
        // A copy, so callers never see later changes or touch the lock-guarded set.
        return EnumSet.copyOf(pendingKeys);
    }

    /**
     * Asks for fresh metadata; a sync already running takes the request over.
     */
    void reload() {
        boolean running;
        synchronized (this) {
            // Checked before the keys change, so an in-progress sync gets no second task.
            running = pendingKeys.contains(ConfigKeys.IN_PROGRESS);
        }
        updateConfigKeys(ConfigKeys.OUTDATED, true, ConfigKeys.PENDING, true, ConfigKeys.COMPLETE, false);
        if (!running) {
            MainThreadExecutor.postOrdered(new ConfigSyncTask(this, appContext));
        }
    }

    /**
     * Reads the stored state back; false when it cannot be used.
     */
    boolean tryApply() {
        return store.load();
    }

    void reset() {
        MainThreadExecutor.post(new ResetRunnable(this));
    }

    /**
     * Starts the download of the URL list unless one is running.
     */
    void finishSync() {
        synchronized (this) {
            // No new round while one is fetching, and none at all with an empty URL list.
            if (pendingKeys.contains(ConfigKeys.FETCHING) || urls.isEmpty()) {
                return;
            }
            // Set before any request can finish, so the countdown in finishRequest starts from the
            // URL count.
            requests = urls.size();
        }
        updateConfigKeys(ConfigKeys.FETCHING, true, ConfigKeys.COMPLETE, false, ConfigKeys.PROCESSING, false);
        Executors.backgroundExecutor.submit(new UrlsFetchTask(this, urls, apiClient, urlsHash));
    }

    void beginRequest() {
        // Turns DOWNLOADING and FETCHING on; the helper repeats DOWNLOADING as the third change,
        // which changes nothing more.
        updateConfigKey(this, ConfigKeys.DOWNLOADING, true, ConfigKeys.FETCHING, true);
    }

    /**
     * Ends one request; when the last one ends the round is complete, and up to date if every response was stored.
     */
    void finishRequest(boolean stored) {
        boolean outdated;
        synchronized (this) {
            // Failures accumulate across the round; only the last finishing request reads and
            // resets the flag.
            failed |= !stored;
            // Example with three URLs, the second not stored: the count goes 3 to 2 to 1 to 0, and
            // only the last call continues, with outdated true.
            if (--requests > 0) {
                return;
            }
            outdated = failed;
            failed = false;
        }
        updateConfigKeys(ConfigKeys.FETCHING, false, ConfigKeys.DOWNLOADING, false, ConfigKeys.PROCESSING, false);
        // COMPLETE always comes on; OUTDATED and PENDING turn on after any failure and off when
        // every response was stored.
        updateConfigKeys(ConfigKeys.COMPLETE, true, ConfigKeys.OUTDATED, outdated, ConfigKeys.PENDING, outdated);
    }

    void updateConfigKeys(ConfigKeys first, boolean firstOn, ConfigKeys second, boolean secondOn, ConfigKeys third, boolean thirdOn) {
        EnumSet<ConfigKeys> keys;
        boolean wasOutdated;
        synchronized (this) {
            wasOutdated = pendingKeys.contains(ConfigKeys.OUTDATED);
            // The three changes apply in order, so if two name the same key the later wins; the
            // snapshot lets an unchanged set return early without telling the store.
            EnumSet<ConfigKeys> before = EnumSet.copyOf(pendingKeys);
            set(first, firstOn);
            set(second, secondOn);
            set(third, thirdOn);
            if (before.equals(pendingKeys)) {
                return;
            }
            keys = EnumSet.copyOf(pendingKeys);
        }
        // Called outside the lock with a private copy; the flag tells whether OUTDATED flipped,
        // true for example when a clean round ends after an outdated start.
        store.onKeysChanged(keys, wasOutdated != keys.contains(ConfigKeys.OUTDATED));
    }

    static void updateConfigKey(ConfigManager manager, ConfigKeys first, boolean firstOn, ConfigKeys second, boolean secondOn) {
        // The first key and state serve as the third change too, which repeats the first and
        // changes nothing more.
        manager.updateConfigKeys(first, firstOn, second, secondOn, first, firstOn);
    }

    private void set(ConfigKeys key, boolean on) {
        if (on) {
            pendingKeys.add(key);
        } else {
            pendingKeys.remove(key);
        }
    }
}
