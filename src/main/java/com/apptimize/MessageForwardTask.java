/*
 * Reads the scheduler's current activity when the task runs, not when it is built, and passes that
 * activity with the stored message to the tracker's applyChanges.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Applies a changes message from the dashboard to the current activity.
 */
final class MessageForwardTask extends BaseRunnable {
    private final ConnectionEventForwarder forwarder;
    private final JSONObject message;

    MessageForwardTask(ConnectionEventForwarder forwarder, JSONObject message) {
        this.forwarder = forwarder;
        this.message = message;
    }

    @Override
    public void run() {
        forwarder.tracker.applyChanges(forwarder.tracker.scheduler.getActivity(), message);
    }
}
