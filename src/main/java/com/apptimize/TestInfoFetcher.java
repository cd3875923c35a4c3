/*
 * Gets test information keyed by string by running a TestInfoTask on the main thread and waiting
 * for it to finish.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoFetcher extends ApiCall<Map<String, ApptimizeTestInfo>> {

    final ApptimizeOptions options;

    TestInfoFetcher(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        // Starts as null, so get() returns null rather than an empty map if the task stores
        // nothing.
        final AtomicReference<Map<String, ApptimizeTestInfo>> result =
                new AtomicReference<>(null);
        MainThreadExecutor.runAndWait(new TestInfoTask(this, result));

        return result.get();
    }

}
