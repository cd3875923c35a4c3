/*
 * After the queue's handler-thread check, sets the queue's deferring flag to true.
 */
package com.apptimize;

class StartSyncTask extends BaseRunnable {

    final EventUploadQueue queue;

    StartSyncTask(EventUploadQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.ensureHandlerThread();
        queue.deferring = true;
    }
}
