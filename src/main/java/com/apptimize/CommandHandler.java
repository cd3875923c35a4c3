/*
 * Callbacks for connecting and disconnecting and for each kind of incoming JSON message.
 */
package com.apptimize;

import org.json.JSONObject;

interface CommandHandler {
    void onConnected();

    void onDataReceived(JSONObject json);

    void onStateReset(JSONObject json);

    void onDisconnected();

    void onMessage(JSONObject json);

    void onRefresh(JSONObject json);

    void onEventReceived(JSONObject json);

    void onRecordChanged(JSONObject json);
}
