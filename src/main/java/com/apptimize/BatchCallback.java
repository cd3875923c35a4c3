/*
 * success() and failure() record the outcome in a volatile flag and return a PendingDispatchTask;
 * dispatchPending calls proceed or onFailure by the outcome recorded last, and the volatile flag
 * lets another thread see it.
 */
package com.apptimize;

/**
 * Continuation of an asynchronous step: proceed() when it succeeded, onFailure() when it failed.
 */
abstract class BatchCallback {
    private volatile boolean succeeded;

    abstract void proceed();

    abstract void onFailure();

    Runnable success() {
        succeeded = true;
        return new PendingDispatchTask(this);
    }

    Runnable failure() {
        succeeded = false;
        return new PendingDispatchTask(this);
    }

    void dispatchPending() {
        if (succeeded) {
            proceed();
        } else {
            onFailure();
        }
    }
}
