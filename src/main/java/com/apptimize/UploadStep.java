/*
 * Holds every argument of applyIfNewer so that the stored payload can be applied again once the
 * previous batch step succeeds, then chains to onDone. A failure skips the apply and is forwarded
 * unchanged.
 */
package com.apptimize;

import java.util.Set;

/**
 * Continuation of the UPLOAD pipeline: applies the stored payload again, then continues onDone.
 */
class UploadStep extends BatchCallback {
    private final ConfigStateManager manager;
    private final ExperimentPayload stored;
    private final StateStore store;
    private final ConfigSnapshot snapshot;
    private final ExperimentState current;
    private final Set<Long> ids;
    private final boolean forceUpdate;
    private final EvaluationContext values;
    private final BatchCallback onDone;

    UploadStep(ConfigStateManager manager, ExperimentPayload stored, StateStore store, ConfigSnapshot snapshot, ExperimentState current,
               Set<Long> ids, boolean forceUpdate, EvaluationContext values, BatchCallback onDone) {
        this.manager = manager;
        this.stored = stored;
        this.store = store;
        this.snapshot = snapshot;
        this.current = current;
        this.ids = ids;
        this.forceUpdate = forceUpdate;
        this.values = values;
        this.onDone = onDone;
    }

    @Override
    void proceed() {
        // Applying first means onDone runs only after the stored payload was offered; if
        // applyIfNewer throws, onDone is never called.
        manager.applyIfNewer(store, stored, snapshot, current, ids, forceUpdate, values);
        onDone.proceed();
    }

    @Override
    void onFailure() {
        onDone.onFailure();
    }
}
