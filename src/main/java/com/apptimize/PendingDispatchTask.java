package com.apptimize;

class PendingDispatchTask extends BaseRunnable {

    final BatchCallback callback;

    PendingDispatchTask(BatchCallback batchCallback) {
        callback = batchCallback;
    }

    @Override
    public void run() {
        callback.dispatchPending();
    }
}
