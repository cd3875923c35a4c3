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
        EventUploadQueue.callEnsureHandlerThread(queue);
        EventUploadQueue.callReplayDeferred(queue, whitelist);
    }
}
