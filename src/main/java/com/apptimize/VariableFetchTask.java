/*
 * Registers the fetcher's variable on the running thread and stores the canonical instance in the
 * shared reference for another thread to read.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableFetchTask extends BaseRunnable {
    final VariableFetcher fetcher;
    final AtomicReference<ApptimizeVar> result;

    VariableFetchTask(VariableFetcher fetcher, AtomicReference<ApptimizeVar> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(VariableRegistry.register(fetcher.apptimizeVar));
    }
}
