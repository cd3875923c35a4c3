/*
 * Looks up an ApptimizeVar by running a VariableFetchTask on the main thread and blocking until it
 * finishes; the result is null unless the task sets it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VariableFetcher extends ApiCall {

    final ApptimizeVar apptimizeVar;

    VariableFetcher(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar get() {
        final AtomicReference<ApptimizeVar> result = new AtomicReference<>();
        MainThreadExecutor.runAndWait(new VariableFetchTask(this, result));

        return result.get();
    }
}
