/*
 * Callbacks for a realtime connection: when it connects, when it disconnects, and for each JSON
 * message it receives.
 */
package com.apptimize;

import org.json.JSONObject;

interface RealtimeListener {
    void onConnected();

    void onDisconnected();

    void onMessage(JSONObject message);
}
