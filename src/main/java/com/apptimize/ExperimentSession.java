/*
 * Queues metadata updates and hands them on later: update stores the data, URL hash, header and
 * callback, then posts one RequestSubmitTask. Each call to submit takes the oldest queued update
 * and passes it to applyLocalExperiments. load and clear delegate to the StateStore, and key
 * changes are forwarded to the controller.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The store of downloaded metadata: hands each update to ExperimentController on the SDK thread and keeps its stored state.
 */
class ExperimentSession {
    static final String TAG = ExperimentSession.class.getSimpleName();

    private final ExperimentController manager;
    private final StateStore state;
    /**
     * ConcurrentLinkedQueue lets update and submit run on different threads without locking.
     */
    private final Queue<Update> pending = new ConcurrentLinkedQueue<Update>();

    ExperimentSession(ExperimentController manager, StateStore state) {
        this.manager = manager;
        this.state = state;
    }

    void update(ExperimentData data, String urlsHash, String header, BatchCallback callback) {
        pending.add(new Update(data, urlsHash, header, callback));
        MainThreadExecutor.postOrdered(new RequestSubmitTask(this));
    }

    void submit() {
        // Takes at most one update per call, oldest first; when the queue is empty the call does
        // nothing.
        Update update = pending.poll();
        if (update != null) {
            manager.applyLocalExperiments(update.data, update.urlsHash, update.header, update.callback);
        }
    }

    boolean load() {
        return state.activate();
    }

    void clear() {
        state.reset();
    }

    void onKeysChanged(EnumSet<ConfigKeys> keys, boolean outdatedChanged) {
        manager.onConfigKeysUpdated(keys);
        // The refresh state is reported only when the outdated flag changed, and the value passed
        // is whether OUTDATED is among the keys.
        if (outdatedChanged) {
            manager.onRefreshStateChanged(keys.contains(ConfigKeys.OUTDATED));
        }
    }

    private static final class Update {
        final ExperimentData data;
        final String urlsHash;
        final String header;
        final BatchCallback callback;

        Update(ExperimentData data, String urlsHash, String header, BatchCallback callback) {
            this.data = data;
            this.urlsHash = urlsHash;
            this.header = header;
            this.callback = callback;
        }
    }
}
