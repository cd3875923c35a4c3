/*
 * Puts the current controller's test info into the shared reference, but only while a controller
 * exists and is not stopped. Otherwise the reference is left untouched.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class TestInfoTask extends BaseRunnable {
    final TestInfoFetcher fetcher;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoTask(TestInfoFetcher fetcher, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentController manager = Apptimize.getExperimentManager();
        if (manager != null && !manager.stopped.get()) {
            result.set(manager.getTestInfo());
        }
    }
}
