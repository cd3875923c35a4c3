/*
 * Reads the variable's current value on the running thread into the shared reference, using the
 * fetcher's default rather than the variable's own.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableValueTask extends BaseRunnable {
    final VariableValueFetcher fetcher;
    final AtomicReference<Object> result;

    VariableValueTask(VariableValueFetcher fetcher, AtomicReference<Object> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeVar var = fetcher.apptimizeVar;
        result.set(ApptimizeVar.currentValue(var.getName(), var.getValueClass(), fetcher.defaultValue));
    }
}
