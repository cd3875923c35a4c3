package com.apptimize;

class StartSyncTask extends BaseRunnable {

    final EventUploadQueue queue;

    StartSyncTask(EventUploadQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventUploadQueue.callEnsureHandlerThread(queue);
        EventUploadQueue.setDeferring(queue, true);
    }
}
