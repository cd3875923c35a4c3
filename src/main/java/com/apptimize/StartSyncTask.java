package com.apptimize;

class StartSyncTask extends BaseRunnable {

    final EventUploadQueue queue;

    StartSyncTask(EventUploadQueue q) {
        queue = q;
    }

    @Override
    public void run() {
        EventUploadQueue.callEnsureHandlerThread(queue);
        EventUploadQueue.setDeferring(queue, true);
    }
}
