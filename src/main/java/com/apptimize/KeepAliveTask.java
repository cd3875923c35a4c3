/*
 * Sends an empty JSON object over the realtime client while it is connected; when it is not
 * connected, the task does nothing.
 */
package com.apptimize;

import org.json.JSONObject;

final class KeepAliveTask extends BaseRunnable {
    private final RealtimeClient client;

    KeepAliveTask(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.isConnected()) {
            client.send(new JSONObject());
        }
    }
}
