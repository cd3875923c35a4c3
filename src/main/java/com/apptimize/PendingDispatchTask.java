/*
 * When run, asks the batch callback to dispatch whatever it holds pending.
 */
package com.apptimize;

class PendingDispatchTask extends BaseRunnable {

    final BatchCallback callback;

    PendingDispatchTask(BatchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dispatchPending();
    }
}
