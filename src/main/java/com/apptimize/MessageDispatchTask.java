package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseRunnable {
    final JSONObject val$message;
    final ConnectionEventForwarder forwarder;

    MessageDispatchTask(ConnectionEventForwarder messageForwarder, JSONObject jSONObject) {
        this.forwarder = messageForwarder;
        this.val$message = jSONObject;
    }

    @Override
    public void run() {
        this.forwarder.tracker.processReport(this.val$message);
    }
}
