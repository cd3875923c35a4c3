/*
 * Reopens the realtime client when the network returns, only in STARTED or WAITING, checking and
 * reopening under the client's lock; a lost network disconnects at once.
 */
package com.apptimize;

final class ClientNetworkListener implements NetworkListener {
    private final RealtimeClient client;

    ClientNetworkListener(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void onAvailable() {
        synchronized (client) {
            if (client.state == State.STARTED || client.state == State.WAITING) {
                client.reopen();
            }
        }
    }

    @Override
    public void onLost() {
        client.disconnect();
    }
}
