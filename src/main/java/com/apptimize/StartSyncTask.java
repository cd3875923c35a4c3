package com.apptimize;

class StartSyncTask extends BaseRunnable {

    final EventUploadQueue queue;

    StartSyncTask(EventUploadQueue q) {
        queue = q;
    }

    @Override
    public void run() {
        EventUploadQueue.startSync(queue);
        EventUploadQueue.setDeferring(queue, true);
    }
}
