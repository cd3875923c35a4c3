/*
 * Relays realtime connection events to the reporter: connection changes go to its current command
 * handler, if there is one, and each message goes to handleCommand with the reporter's settings.
 */
package com.apptimize;

import org.json.JSONObject;

final class TransportListener implements RealtimeListener {
    private final EventReporter reporter;

    TransportListener(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onConnected() {
        CommandHandler handler = reporter.handler;
        if (handler != null) {
            handler.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        // Suspension is cleared on every disconnect, first and whether or not a handler exists.
        reporter.setSuspended(false);
        CommandHandler handler = reporter.handler;
        if (handler != null) {
            handler.onDisconnected();
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        reporter.handleCommand(message, reporter.settings);
    }
}
