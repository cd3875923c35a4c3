/*
 * Runnable that gives one JSON message to the forwarder's tracker for report processing when it
 * runs, rather than when it is created.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseRunnable {
    final JSONObject message;
    final ConnectionEventForwarder forwarder;

    MessageDispatchTask(ConnectionEventForwarder forwarder, JSONObject message) {
        this.forwarder = forwarder;
        this.message = message;
    }

    @Override
    public void run() {
        this.forwarder.tracker.processReport(this.message);
    }
}
