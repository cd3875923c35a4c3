package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseRunnable {
    final JSONObject val$message;
    final MessageForwarder forwarder;

    MessageDispatchTask(MessageForwarder messageForwarder, JSONObject jSONObject) {
        this.forwarder = messageForwarder;
        this.val$message = jSONObject;
    }

    @Override
    public void run() {
        this.forwarder.tracker.handleEvent(this.val$message);
    }
}
