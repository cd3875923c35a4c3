/*
 * Blocks the caller until runAndWait has run the runnable, then returns what the runnable stored.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the instant updates and winners that apply to the app's variables, on the SDK thread.
 */
final class InstantUpdateOrWinnerInfoFetcher extends ApiCall<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> get() {
        // The reference carries the result out of the runnable. It stays null when there is no
        // controller or the controller was stopped, so callers can receive null.
        final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result = new AtomicReference<>(null);
        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                ExperimentController manager = Apptimize.getExperimentManager();
                if (manager != null && !manager.stopped.get()) {
                    result.set(manager.getInstantUpdateOrWinnerInfo());
                }
            }
        });
        return result.get();
    }
}
