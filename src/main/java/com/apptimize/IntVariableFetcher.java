/*
 * Reads an int variable by handing itself and a result holder to an IntVariableTask, then blocking
 * in MainThreadExecutor.runAndWait until the task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableFetcher extends ApiCall<Integer> {

    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariableFetcher(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // Seeded with defaultValue, so the default is returned whenever the task leaves the holder
        // untouched.
        final AtomicInteger result = new AtomicInteger(defaultValue);
        MainThreadExecutor.runAndWait(new IntVariableTask(this, result));

        return result.get();
    }
}
