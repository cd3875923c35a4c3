/*
 * After the queue's handler-thread check, replays the queue's deferred items against the given
 * whitelist set.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseRunnable {

    final Set whitelist;

    final EventUploadQueue queue;

    WhitelistApplyTask(EventUploadQueue q, Set wl) {
        queue = q;
        whitelist = wl;
    }

    @Override
    public void run() {
        queue.ensureHandlerThread();
        queue.replayDeferred(whitelist);
    }
}
