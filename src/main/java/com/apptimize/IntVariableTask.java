/*
 * Runs ApptimizeVar.currentValue with the fetcher's variable name, Integer.class and the fetcher's
 * default, and stores the result in a shared AtomicInteger for the caller to read afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class IntVariableTask extends BaseRunnable {
    final IntVariableFetcher fetcher;
    final AtomicInteger result;

    IntVariableTask(IntVariableFetcher fetcher, AtomicInteger result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        result.set((Integer) ApptimizeVar.currentValue(fetcher.varName, Integer.class, fetcher.defaultValue));
    }
}
