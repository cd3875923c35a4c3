/*
 * Runnable that reads the current experiment infos from the tracker's experiment controller,
 * checks them against the tracker's assets, and feeds them to the tracker's view filter. When it
 * was built to apply immediately, it then posts a ListenerNotifyTask on the tracker's scheduler so
 * listeners refresh against the updated filter.
 */
package com.apptimize;

import java.util.List;

class ApplyChangesTask extends BaseRunnable {

    final boolean applyImmediately;

    final ViewTracker tracker;

    ApplyChangesTask(ViewTracker tracker, boolean immediately) {
        this.tracker = tracker;
        applyImmediately = immediately;
    }

    @Override
    public void run() {
        List experiments = tracker.experimentController.getExperimentInfos();

        // Invalid assets end the run after logging, so the filter keeps its previous state and no
        // listener task is posted.
        if (!tracker.assets.isValid(experiments)) {
            Log2.info(ViewTracker.logTag, logMessage);

            return;
        }

        tracker.viewFilter.update(experiments);

        if (applyImmediately) {
            tracker.scheduler.post(new ListenerNotifyTask(this));
        }
    }

    private static final String logMessage;

    // Decodes the log message.
    static {
        char[] chars = "".toCharArray();

        int index = 0;

        if (chars.length > 0) do {
            int key = 0;

            // The key depends only on index modulo 5, so the same five values repeat along the
            // array, and an empty array skips the loop entirely.
            switch (index % 5) {
            case 0: {
                key ^= 21;
                break;
            }

            case 1: {
                key ^= 40;
                break;
            }

            case 2: {
                key ^= 8;
                break;
            }

            case 3: {
                key ^= 21;
                break;
            }

            default: {
                key ^= 11;
            }
            }

            chars[index] = (char) (chars[index] ^ key);

            index++;
        } while (index < chars.length);

        logMessage = new String(chars).intern();
    }
}
